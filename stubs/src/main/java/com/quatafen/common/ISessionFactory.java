// Stand-in for the script engine's database session factory.
package com.quatafen.common;

public interface ISessionFactory {
	DBSession getSession() throws Exception;
}
