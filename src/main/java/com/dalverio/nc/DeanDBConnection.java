/*
 * Subclass of DataManageObject that prints a trace line when built and exposes the inherited
 * getConnection as getCon; the one-argument constructor hands the data source code to the
 * superclass.
 */
package com.dalverio.nc;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

import nc.bs.pub.DataManageObject;
import nc.bs.pub.SystemException;

public class DeanDBConnection extends DataManageObject {
	
	public DeanDBConnection()throws NamingException, SystemException{
		
		System.out.println("SSSDeanDBConnection DeanDBConnection.........");
	}
	
	public DeanDBConnection(String DataSourceCode) throws NamingException,
			SystemException {
		super(DataSourceCode);
		
		System.out.println("SSSDeanDBConnection DeanDBConnection("+DataSourceCode+").........");
	}
	
	public Connection getCon() throws SQLException {
		
		System.out.println("SSSDeanDBConnection getCon.........");
		
		return super.getConnection();
	}
}
