<?xml version="1.0" encoding="UTF-8"?>
<!-- The pad's Date and Time page (data/Settings/Date), System page (data/Settings/System) and
     Bluetooth page (data/Settings/Bluetooth).
     Date and Time (InitTime: initFields, setTimezones) shows the date and time, which the Binder
     updates every 2 seconds (clockUpdated); Change stops that (StopUpdater) so that a date and
     time can be typed, and Set sets them (SetTime with the typed text, then StartUpdater). Get
     network time asks the time server (GetNetworkTime). Next zone goes through the time zones,
     and Set time zone sets the one shown (SetTimeZone). System shows the pad's details
     (GetSystemProps: updateInfo), recalibrates the touchscreen (ReCalibrate) and exports the
     logs (ExportLogs). Bluetooth looks for a keyboard (KeyboardScan: keyboardsFound), connects the
     one found (KeyboardConnect) and turns the radio on or off (KeyboardPower, BTPowerText:
     setPowerText). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:pepper="xalan://com.pelnono.script.Elements" extension-element-prefixes="pepper">

  <xsl:output method="html" media-type="text/html" encoding="UTF-8"/>

  <xsl:param name="packageId"/>

  <xsl:template match="/page">
    <html>
      <head>
        <title><xsl:value-of select="@name"/></title>
        <pepper:initscriptbridge package="{$packageId}"/>
        <script type="text/javascript">
          function value(name) {
            return document.getElementsByName(name).item(0).value;
          }
          function setField(name, text) {
            document.getElementsByName(name).item(0).value = text == null ? '' : String(text);
          }
          var dateFormat = [], timeFormat = [], zones = [], zone = 0;
          function initFields(dateFmt, timeFmt) {
            dateFormat = dateFmt; timeFormat = timeFmt;
          }
          function setTimezones(list, current) {
            zones = list; zone = 0;
            for (var i = 0; i &lt; zones.length; i++) {
              if (String(zones[i]) == String(current)) {
                zone = i;
              }
            }
            setField('zone', current);
          }
          function nextZone() {
            if (zones.length &gt; 0) {
              zone = (zone + 1) % zones.length;
              setField('zone', zones[zone]);
            }
          }
          function format(tokens, f) {
            var s = '';
            for (var i = 0; i &lt; tokens.length; i++) {
              var t = String(tokens[i]), v = f[t.charAt(0)];
              if (t == 'a') {
                v = f.H &lt; 12 ? 'AM' : 'PM';
              } else if (v == null) {
                v = t;
              } else {
                v = String(v);
                while (v.length &lt; t.length) {
                  v = '0' + v;
                }
              }
              s += v;
            }
            return s;
          }
          function clockUpdated(h, m, day, month, year) {
            var f = {H: Number(h), h: Number(h) % 12 == 0 ? 12 : Number(h) % 12, m: Number(m),
                d: Number(day), M: Number(month) + 1, y: Number(year)};
            setField('date', format(dateFormat, f));
            setField('time', format(timeFormat, f));
          }
          function setTime() {
            bridge.action('SetTime', value('date') + ' ' + value('time'));
            bridge.action('StartUpdater');
          }
          function keyboardsFound(names) {
            setField('keyboard', names.length &gt; 0 ? names[0] : '');
          }
          function setPowerText(text) { setField('btPower', text); }
          function updateInfo(info) {
            var fields = ['cpu', 'hardware', 'serial', 'disk', 'disk', 'disk', 'memory', 'memory',
                'memory', 'kernel', 'version'];
            var shown = {};
            for (var i = 0; i &lt; info.length &amp;&amp; i &lt; fields.length; i++) {
              var name = fields[i];
              shown[name] = shown[name] == null ? String(info[i]) : shown[name] + ', ' + info[i];
              setField(name, shown[name]);
            }
          }
        </script>
      </head>
      <body bgcolor="#ffffff">
        <xsl:attribute name="onload">
          <xsl:choose>
            <xsl:when test="@id = 'data/Settings/Date'">initBridge(); bridge.action('InitTime')</xsl:when>
            <xsl:when test="@id = 'data/Settings/Bluetooth'">initBridge(); setPowerText(bridge.getProperty('BTPowerText'))</xsl:when>
            <xsl:otherwise>initBridge(); bridge.action('GetSystemProps')</xsl:otherwise>
          </xsl:choose>
        </xsl:attribute>
        <h2><xsl:value-of select="@name"/></h2>
        <xsl:choose>
          <xsl:when test="@id = 'data/Settings/Date'">
            <form name="dateForm">
              <table>
                <tr><td>Date:</td><td><input type="text" name="date" size="20"/></td></tr>
                <tr><td>Time:</td><td><input type="text" name="time" size="20"/></td></tr>
                <tr><td>Time zone:</td><td><input type="text" name="zone" size="40"/>
                  <xsl:text> </xsl:text><a href="javascript:nextZone()">Next zone</a></td></tr>
              </table>
            </form>
            <p>
              <a href="javascript:bridge.action('StopUpdater')">Change</a> |
              <a href="javascript:setTime()">Set</a> |
              <a href="javascript:bridge.action('GetNetworkTime')">Get network time</a> |
              <a href="javascript:bridge.action('SetTimeZone', value('zone'))">Set time zone</a>
            </p>
          </xsl:when>
          <xsl:when test="@id = 'data/Settings/Bluetooth'">
            <form name="bluetoothForm">
              <table>
                <tr><td>Keyboard:</td><td><input type="text" name="keyboard" size="30"/></td></tr>
                <tr><td>Bluetooth:</td><td><input type="text" name="btPower" size="30"/></td></tr>
              </table>
            </form>
            <p>
              <a href="javascript:bridge.action('KeyboardScan', 'keyboardsFound')">Look for a keyboard</a> |
              <a href="javascript:bridge.action('KeyboardConnect', value('keyboard'))">Connect</a> |
              <a href="javascript:bridge.action('KeyboardPower')">Bluetooth on/off</a>
            </p>
          </xsl:when>
          <xsl:otherwise>
            <form name="systemForm">
              <table>
                <tr><td>Processor:</td><td><input type="text" name="cpu" size="40"/></td></tr>
                <tr><td>Hardware:</td><td><input type="text" name="hardware" size="40"/></td></tr>
                <tr><td>Serial number:</td><td><input type="text" name="serial" size="40"/></td></tr>
                <tr><td>Disk (total, used, free):</td><td><input type="text" name="disk" size="40"/></td></tr>
                <tr><td>Memory (total, used, free):</td><td><input type="text" name="memory" size="40"/></td></tr>
                <tr><td>Kernel:</td><td><input type="text" name="kernel" size="40"/></td></tr>
                <tr><td>Keeper version:</td><td><input type="text" name="version" size="40"/></td></tr>
              </table>
            </form>
            <p>
              <a href="javascript:bridge.action('ReCalibrate')">Recalibrate the touchscreen</a> |
              <a href="javascript:bridge.action('ExportLogs')">Export logs</a>
            </p>
          </xsl:otherwise>
        </xsl:choose>
        <p><a href="javascript:bridge.action('ShowTabContents')">Back</a></p>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
