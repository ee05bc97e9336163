/*
 * Servlet that hands out a stored key triple once. Given a serial number, it reads PUBKEY, PRIKEY
 * and MODUKEY from the matching row of table single and deletes that row. It then writes the three
 * numbers as public+private+modulus, the format ClsRsa.decodeUserID splits on '+'. GET and POST
 * behave the same.
 */
package com.zenlatec.sso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class DecodeKey extends HttpServlet implements Servlet {

	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		System.out.println("==============[start doGet method]==============");
		InputStream is = req.getInputStream();
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		// A missing or non-numeric sn parameter makes the Integer constructor throw
		// NumberFormatException before any lookup.
		int sn = new Integer(req.getParameter("sn")).intValue();
		System.out.println("sn=" + sn);
		PrintWriter pageOut = resp.getWriter();
		// If no row matches or the database fails, the array stays all zeros and the reply is
		// 0+0+0.
		int rsaKey[] = selectAndDeleteDb(sn);

		String key0 = new Integer(rsaKey[0]).toString();
		String key1 = new Integer(rsaKey[1]).toString();
		String key2 = new Integer(rsaKey[2]).toString();
		pageOut.write(key0);
		pageOut.write("+");
		pageOut.write(key1);
		pageOut.write("+");
		pageOut.write(key2);

		System.out.println("[end doGet method]");
	}

	// 搜尋資料 並將資料刪除 
	public int[] selectAndDeleteDb(int sn) {
		int rsaKey[] = new int[3];
		Hashtable params = new Hashtable();
		try {
			//連接DB屬性
			InitialContext context = new InitialContext(params);

			//取得連接
			DataSource ds = (DataSource) context.lookup("jdbc/ds1");
			Connection conn = ds.getConnection();

			//查詢資料的SQL指令
			PreparedStatement search = conn
					.prepareStatement("SELECT * FROM single where SN = '" + sn
							+ "' ");

			//執行查詢動作
			ResultSet rs = search.executeQuery();
			//將查詢資料放入陣列
			while (rs.next()) {
				// If several rows share the serial number, the values of the last row read are
				// returned.
				rsaKey[0] = new Integer(rs.getString("PUBKEY")).intValue();
				rsaKey[1] = new Integer(rs.getString("PRIKEY")).intValue();
				rsaKey[2] = new Integer(rs.getString("MODUKEY")).intValue();
			}
			
			//刪除資料的SQL指令
			PreparedStatement delete = conn
					.prepareStatement("DELETE FROM single where SN = '" + sn
							+ "' ");
			
			//執行刪除動作
			delete.executeUpdate();
			conn.close();
			System.out.println("執行成功!!!");
		} catch (NamingException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rsaKey;
	}
}
