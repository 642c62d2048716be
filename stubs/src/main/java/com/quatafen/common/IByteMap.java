// Stand-in for the script engine's byte-keyed map.
package com.quatafen.common;

public interface IByteMap {
	boolean containsKey(byte key);

	Object get(byte key);
}
