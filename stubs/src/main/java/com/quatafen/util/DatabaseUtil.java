// Stand-in for the script engine's database helpers.
package com.quatafen.util;

import com.quatafen.common.ISessionFactory;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Env;

import java.util.List;

public class DatabaseUtil {
	/** Opens a session into ctx for each listed database registered in Env. */
	public static void connectAutoDBs(Context ctx, List<String> names) throws Exception {
		if (names == null) {
			return;
		}
		for (String name : names) {
			ISessionFactory f = Env.getDBSessionFactory(name);
			if (f == null) {
				throw new RQException("unknown database " + name);
			}
			ctx.setDBSession(name, f.getSession());
		}
	}
}
