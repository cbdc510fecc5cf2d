<%@ taglib uri="http://cj.com/zip" prefix="zip" %>
<html><body>
<zip:zip source='<%= request.getParameter("source") %>' target='<%= request.getParameter("target") %>' id="zipped">
</zip:zip>
Zipped to: <%= zipped %>
</body></html>
