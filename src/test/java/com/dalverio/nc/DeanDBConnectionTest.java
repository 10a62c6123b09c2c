package com.dalverio.nc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * Checks that both DeanDBConnection constructors, the default and "ca", reach a database holding
 * exactly one t_ra_app row with alias 'nc', and closes each connection.
 */
public class DeanDBConnectionTest {

	@Test
	public void bothConstructorsGiveALiveConnection() throws Exception {
		for (DeanDBConnection db : new DeanDBConnection[] { new DeanDBConnection(), new DeanDBConnection("ca") }) {
			Connection con = db.getCon();
			ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM t_ra_app WHERE alias='nc'");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			con.close();
		}
	}
}
