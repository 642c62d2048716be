// Stand-in for the script engine's loaded configuration.
package com.quatafen.app.config;

import java.util.List;

public class RaqsoftConfig {
	private List<String> autoConnectList;

	public RaqsoftConfig(List<String> autoConnectList) {
		this.autoConnectList = autoConnectList;
	}

	public List<String> getAutoConnectList() {
		return autoConnectList;
	}
}
