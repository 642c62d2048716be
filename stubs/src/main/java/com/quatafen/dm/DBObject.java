// Stand-in for the script engine's database object: queries run on its session's connection.
package com.quatafen.dm;

import com.quatafen.common.DBSession;
import com.quatafen.common.RQException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class DBObject {
	private DBSession session;

	public DBObject(DBSession session) {
		this.session = session;
	}

	/** Runs the SQL and gives its rows as a Table named by the column labels. */
	public Table query(String sql) {
		try (Statement st = session.getSession().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			ResultSetMetaData md = rs.getMetaData();
			String[] cols = new String[md.getColumnCount()];
			for (int i = 0; i < cols.length; i++) {
				cols[i] = md.getColumnLabel(i + 1);
			}
			Table t = new Table(cols);
			while (rs.next()) {
				Object[] vs = new Object[cols.length];
				for (int i = 0; i < cols.length; i++) {
					vs[i] = rs.getObject(i + 1);
				}
				t.newLast(vs);
			}
			return t;
		} catch (SQLException e) {
			throw new RQException("query failed: " + e.getMessage(), e);
		}
	}
}
