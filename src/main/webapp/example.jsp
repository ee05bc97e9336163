<%@ page contentType="text/plain; charset=UTF-8" import="com.zenlatec.sso.ClsRsa,java.util.Base64" %><%
	//入口網站: 產生金鑰, 加密使用者代號, 存入資料庫
	ClsRsa portal = new ClsRsa();
	String user = request.getParameter("user");
	portal.generateKey(Base64.getEncoder().encodeToString(user.getBytes("UTF-8")));
	String cipher = portal.getStrlLngEncrypted();
	portal.insertDb(cipher);
	String sn = String.valueOf(portal.getSn());

	//目標系統: 以序號取回金鑰並解密
	String url = request.getRequestURL().toString().replace("example.jsp", "DecodeKey");
	String userID = new ClsRsa().decodeUserID(cipher, sn, url);
%>cipher=<%= cipher %>
sn=<%= sn %>
userID=<%= userID %>
