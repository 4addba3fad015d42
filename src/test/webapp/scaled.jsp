<%@ taglib uri="http://cj.com/barcode" prefix="bc" %>
<bc:code39 id="scaled" size="2" t="3">1</bc:code39>
