package com.quatafen.lib.examples;

import com.alibaba.fastjson.JSON;
import com.quatafen.lib.snowflake.PlusProcedure;
import com.quatafen.lib.snowflake.PlusQuatafen;
import com.snowflake.snowpark_java.LocalSession;
import com.snowflake.snowpark_java.types.Variant;

/**
 * Plays Snowflake's part for the handlers: proc|udf|table EXPRESSION [JSON]. The H2 URL and the
 * stage folder come from the system properties h2.url and stage.dir.
 */
public class SnowflakeHost {
	public static void main(String[] args) {
		LocalSession session = new LocalSession(System.getProperty("h2.url", "jdbc:h2:mem:host"),
				System.getProperty("stage.dir", "."));
		Variant params = args.length > 2 ? new Variant(JSON.parse(args[2])) : null;
		if (args[0].equals("proc")) {
			PlusProcedure proc = new PlusProcedure();
			(params == null ? proc.run(session, args[1]) : proc.run(session, args[1], params)).show();
		} else {
			PlusQuatafen udf = new PlusQuatafen();
			Variant v = args[0].equals("table") ? udf.calculateTable(args[1], params)
					: params == null ? udf.calculate(args[1]) : udf.calculate(args[1], params);
			System.out.println(v.asJsonString());
		}
	}
}
