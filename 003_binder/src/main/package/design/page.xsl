<?xml version="1.0" encoding="UTF-8"?>
<!-- A page: a form field for each value of the page, bound to the page data by its xpath
     attribute. A page with user/password instead offers the password change, which runs the
     ChangePwdAction action through the page script bridge. The mail settings page (user/emailAccount)
     takes the servers' passwords in password fields (roasted when saved; so does the IM page)
     and tests the settings
     (TestMailSettings). A page of the user's (one with a title, or a blog entry: entryData and its
     name as the title) has links to the previous and next page, and to clone, move, renumber and
     delete it; it mails its Message (the MailBody element) to the To and Cc addresses (Mail), which
     Complete fills from the addresses used before (Bridge.findAddresses), and a blog entry is
     posted to the blog of data/Settings/Blog (SendToBlog). Back saves the page and shows its
     section (ShowTabContents); a Setup page (the pad's Wi-Fi) has Finish setup instead. The sounds page (sounds/<event>/name) has, for each event, Next (the
     next sound of the pepper home's sounds folder, GetSoundFileNames, which it plays) and Play
     (PlaySoundFile). The Wi-Fi page (autoConnect) lists the networks the pad sees (WiFiInit,
     WiFiScan; setFormElements), shows one (Next: WiFiNetwork, setNetProperties) and connects to it
     with the key typed (WiFiConnect, with the network's properties), adds (WiFiAdd), deletes
     (WiFiDelete) and clears (WiFiClearNets) saved networks, turns Wi-Fi (WiFiPower) and
     auto-connect (WiFiAuto) on or off, and starts (WiFiRestartAuto) or stops (WiFiStopAuto) the
     search for a known network. The power page (wifiPowerSave) shows the pad's dim and sleep
     times and Wi-Fi power save (InitValues, setPowerValues) and sets them with a click on a
     choice (SetLCD, SetSleep: seconds, 0 for never; SetWiFiPS: enabled or disabled). The support
     page (report: type, message, includeLogs) sends its values as a report (SubmitSupportForm). -->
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
          function changePassword() {
            bridge.action('ChangePwdAction', [value('current'), value('newPassword'), value('confirm')]);
          }
          function value(name) {
            return document.getElementsByName(name).item(0).value;
          }
          var soundField;
          function nextSound(name) {
            soundField = name;
            bridge.action('GetSoundFileNames', 'chooseSound');
          }
          function chooseSound(names) {
            var field = document.getElementsByName(soundField).item(0);
            var i = 0;
            while (i &lt; names.length &amp;&amp; String(names[i]) != String(field.value)) {
              i++;
            }
            field.value = String(names[(i + 1) % names.length]);
            bridge.action('PlaySoundFile', field.value);
          }
          var nets = [], ids = [], props = [], shown = 0;
          function setField(name, text) {
            document.getElementsByName(name).item(0).value = text == null ? '' : String(text);
          }
          function setFormElements(names, keys, netProps, error) {
            nets = names; ids = keys; shown = 0;
            var list = '';
            for (var i = 0; i &lt; nets.length; i++) {
              list += (i &gt; 0 ? ', ' : '') + nets[i];
              if (String(nets[i]) == String(netProps[0])) {
                shown = i;
              }
            }
            setField('wifiNetworks', list);
            setNetProperties(netProps);
            setError(error);
            setPowerText(bridge.getProperty('wifiPowerText'));
            setAutoText(bridge.getProperty('wifiAutoText'));
          }
          function setNetProperties(netProps) {
            props = netProps;
            setField('wifiNetwork', props[0] + ' (' + props[2] + ')');
            setField('wifiKey', props[1]);
            setField('wifiAddress', props[7]);
          }
          function nextNetwork() {
            if (nets.length &gt; 0) {
              shown = (shown + 1) % nets.length;
              bridge.action('WiFiNetwork', ['setNetProperties', String(ids[shown])]);
            }
          }
          function connectNetwork() {
            var params = [String(ids[shown]), value('wifiKey')];
            for (var i = 2; i &lt; props.length; i++) {
              params[i] = String(props[i]);
            }
            bridge.action('WiFiConnect', params);
          }
          function setError(text) { setField('wifiError', text); }
          function connectCallback(text) { setError(text); }
          function setAutoText(text) { setField('wifiAuto', text); }
          function setPowerText(text) { setField('wifiPower', text); }
          function enableConnectButton() { }
          function disableConnectButton() { }
          function setNetParams(params) { setField('wifiAddress', params[0]); }
          function duration(seconds) {
            var s = parseInt(String(seconds), 10);
            if (isNaN(s)) {
              return '';
            }
            if (s == 0) {
              return 'Never';
            }
            if (s % 60 == 0) {
              return (s / 60) + (s == 60 ? ' minute' : ' minutes');
            }
            return s + ' seconds';
          }
          function setPowerValues(dim, sleep, wifi) {
            setField('powerDim', duration(dim));
            setField('powerSleep', duration(sleep));
            setField('powerWiFi', String(wifi) == 'enabled' ? 'On' : 'Off');
          }
          function setPower(action, value) {
            bridge.action(action, value);
            bridge.action('InitValues', 'setPowerValues');
          }
          function complete(name) {
            var field = document.getElementsByName(name).item(0);
            var found = String(bridge.findAddresses(field.value));
            if (found.length &gt; 2) {
              field.value = found.substring(1, found.length - 1).split(', ')[0]
                .replace(/&amp;lt;/g, '&lt;').replace(/&amp;gt;/g, '&gt;').replace(/&amp;quot;/g, '"');
            }
          }
        </script>
      </head>
      <body bgcolor="#ffffff" onload="initBridge()">
        <xsl:if test="autoConnect">
          <xsl:attribute name="onload">initBridge(); bridge.action('WiFiInit')</xsl:attribute>
        </xsl:if>
        <xsl:if test="wifiPowerSave">
          <xsl:attribute name="onload">initBridge(); bridge.action('InitValues', 'setPowerValues')</xsl:attribute>
        </xsl:if>
        <h2><xsl:value-of select="@name"/></h2>
        <form name="page">
          <table>
            <xsl:if test="entryData">
              <tr><td>title</td><td><input type="text" name="title" xpath="/page/@name" value="{@name}"/></td></tr>
            </xsl:if>
            <xsl:apply-templates
                select=".//*[not(*) and not(self::password[parent::user]) and not(ancestor-or-self::mail)
                        and not(self::autoConnect or ancestor-or-self::network or self::wifiPowerSave)]"/>
          </table>
        </form>
        <xsl:if test="autoConnect">
          <form name="wifi">
            <table>
              <tr><td>Networks:</td><td><input type="text" name="wifiNetworks" size="50"/></td></tr>
              <tr><td>Network:</td><td><input type="text" name="wifiNetwork" size="30"/>
                <xsl:text> </xsl:text><a href="javascript:nextNetwork()">Next</a></td></tr>
              <tr><td>Key:</td><td><input type="text" name="wifiKey" size="30"/></td></tr>
              <tr><td>Address:</td><td><input type="text" name="wifiAddress" size="30"/></td></tr>
              <tr><td>Status:</td><td><input type="text" name="wifiError" size="50"/></td></tr>
              <tr><td>Wi-Fi:</td><td><input type="text" name="wifiPower" size="30"/></td></tr>
              <tr><td>Auto-connect:</td><td><input type="text" name="wifiAuto" size="30"/></td></tr>
            </table>
          </form>
          <p>
            <a href="javascript:bridge.action('WiFiScan')">Scan</a> |
            <a href="javascript:connectNetwork()">Connect</a> |
            <a href="javascript:bridge.action('WiFiAdd')">Add a network</a> |
            <a href="javascript:bridge.action('WiFiDelete', String(ids[shown]))">Delete</a> |
            <a href="javascript:bridge.action('WiFiClearNets')">Clear all</a> |
            <a href="javascript:bridge.action('WiFiPower')">Wi-Fi on/off</a> |
            <a href="javascript:bridge.action('WiFiAuto')">Auto-connect on/off</a> |
            <a href="javascript:bridge.action('WiFiRestartAuto')">Look for a known network</a> |
            <a href="javascript:bridge.action('WiFiStopAuto')">Stop looking</a>
          </p>
        </xsl:if>
        <xsl:if test="wifiPowerSave">
          <form name="power">
            <table>
              <tr><td>Dim the screen after:</td><td><input type="text" name="powerDim" size="12"/></td>
                <td><a href="javascript:setPower('SetLCD', '30')">30 seconds</a> |
                  <a href="javascript:setPower('SetLCD', '60')">1 minute</a> |
                  <a href="javascript:setPower('SetLCD', '300')">5 minutes</a> |
                  <a href="javascript:setPower('SetLCD', '0')">Never</a></td></tr>
              <tr><td>Sleep after:</td><td><input type="text" name="powerSleep" size="12"/></td>
                <td><a href="javascript:setPower('SetSleep', '300')">5 minutes</a> |
                  <a href="javascript:setPower('SetSleep', '600')">10 minutes</a> |
                  <a href="javascript:setPower('SetSleep', '1200')">20 minutes</a> |
                  <a href="javascript:setPower('SetSleep', '0')">Never</a></td></tr>
              <tr><td>Wi-Fi power save:</td><td><input type="text" name="powerWiFi" size="12"/></td>
                <td><a href="javascript:setPower('SetWiFiPS', 'enabled')">On</a> |
                  <a href="javascript:setPower('SetWiFiPS', 'disabled')">Off</a></td></tr>
            </table>
          </form>
        </xsl:if>
        <xsl:if test="user/password">
          <form name="password">
            <table>
              <tr><td>Current password:</td><td><input type="password" name="current"/></td></tr>
              <tr><td>New password:</td><td><input type="password" name="newPassword"/></td></tr>
              <tr><td>New password again:</td><td><input type="password" name="confirm"/></td></tr>
            </table>
          </form>
          <p><a href="javascript:changePassword()">Change password</a></p>
        </xsl:if>
        <xsl:if test="user/emailAccount">
          <p><a href="javascript:bridge.action('TestMailSettings')">Test settings</a></p>
        </xsl:if>
        <xsl:if test="report">
          <p><a href="javascript:bridge.action('SubmitSupportForm', [value('/page/report/type'),
              value('/page/report/message'), value('/page/report/includeLogs')])">Send report</a></p>
        </xsl:if>
        <xsl:if test="title or entryData">
          <form name="mail">
            <table>
              <tr>
                <td>To:</td>
                <td><input type="text" id="mailTo" name="mailTo" xpath="/page/mail/mailTo" value="{mail/mailTo}"/>
                  <a href="javascript:complete('mailTo')">Complete</a></td>
              </tr>
              <tr>
                <td>Cc:</td>
                <td><input type="text" id="mailCC" name="mailCC" xpath="/page/mail/mailCC" value="{mail/mailCC}"/>
                  <a href="javascript:complete('mailCC')">Complete</a></td>
              </tr>
              <tr>
                <td>Subject:</td>
                <td><input type="text" id="mailSubject" name="mailSubject" xpath="/page/mail/mailSubject"
                    value="{mail/mailSubject}"/></td>
              </tr>
              <tr>
                <td>Message:</td>
                <td><input type="text" id="composetext" name="composetext" xpath="/page/mail/composetext"
                    value="{mail/composetext}"/></td>
              </tr>
            </table>
          </form>
          <div id="MailBody"><xsl:value-of select="mail/composetext"/></div>
          <p>
            <a href="javascript:bridge.action('Mail')">Send</a>
            <xsl:if test="entryData"> |
              <a href="javascript:bridge.action('SendToBlog')">Post to blog</a>
            </xsl:if>
          </p>
          <p>
            <a href="javascript:bridge.action('PrevPage')">Previous page</a> |
            <a href="javascript:bridge.action('NextPage')">Next page</a> |
            <a href="javascript:bridge.action('ClonePage')">Clone page</a> |
            <a href="javascript:bridge.action('MovePage')">Move page</a> |
            <a href="javascript:bridge.action('Reorder')">Page number...</a> |
            <a href="javascript:bridge.action('DeletePage')">Delete page</a>
          </p>
        </xsl:if>
        <xsl:choose>
          <xsl:when test="starts-with(@id, 'data/Setup/')">
            <p><a href="javascript:bridge.action('SetupComplete')"><b>Finish setup</b></a></p>
          </xsl:when>
          <xsl:otherwise>
            <p><a href="javascript:bridge.action('ShowTabContents')">Back</a></p>
          </xsl:otherwise>
        </xsl:choose>
      </body>
    </html>
  </xsl:template>

  <!-- One value of the page: its label is its path below the page, its xpath the full path. -->
  <xsl:template match="*">
    <xsl:variable name="path">
      <xsl:for-each select="ancestor-or-self::*">/<xsl:value-of select="name()"/></xsl:for-each>
    </xsl:variable>
    <tr>
      <td>
        <xsl:for-each select="ancestor-or-self::*[position() &lt; last()]">
          <xsl:value-of select="name()"/>
          <xsl:if test="position() != last()"> / </xsl:if>
        </xsl:for-each>
      </td>
      <td>
        <xsl:choose>
          <xsl:when test="self::password and (parent::incomingServer or parent::outgoingServer or parent::im)">
            <input type="password" name="{$path}" xpath="{$path}"/>
          </xsl:when>
          <xsl:otherwise>
            <input type="text" name="{$path}" xpath="{$path}" value="{.}"/>
          </xsl:otherwise>
        </xsl:choose>
        <xsl:if test="self::name and ../../self::sounds">
          <xsl:text> </xsl:text><a href="javascript:nextSound('{$path}')">Next</a> |
          <a href="javascript:bridge.action('PlaySoundFile', value('{$path}'))">Play</a>
        </xsl:if>
      </td>
    </tr>
  </xsl:template>

</xsl:stylesheet>
