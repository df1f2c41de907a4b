<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<html>
<head><title>XA transaction test</title></head>
<body>
<table border="1">
<tr><th>id</th><th>uid</th><th>val</th></tr>
<% for (Map row : (List<Map>)request.getAttribute("data")) { %>
<tr><td><%= row.get("id") %></td><td><%= row.get("uid") %></td><td><%= row.get("val") %></td></tr>
<% } %>
</table>
<form action="test">
<input type="hidden" name="execute">
<label><input type="checkbox" name="remoteError">remoteError</label>
<label><input type="checkbox" name="localError">localError</label>
<input type="submit" value="execute">
</form>
<form action="test"><input type="hidden" name="delete"><input type="submit" value="delete"></form>
</body>
</html>
