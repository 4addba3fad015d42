<%@ page buffer="64kb" %>
<%@ taglib uri="http://cj.com/barcode" prefix="bc" %>
<html>
<body>
<bc:code39 id="code39" size="1" t="5">${param.code39 == null ? 'HELLO WORLD' : param.code39}</bc:code39>
<bc:interleave25 id="interleave25" size="1">${param.interleave25 == null ? '12345' : param.interleave25}</bc:interleave25>
</body>
</html>
