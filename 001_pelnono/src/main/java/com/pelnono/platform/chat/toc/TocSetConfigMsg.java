/*
 * Builds an outbound set-config message. The constructor checks the group map and the mode before
 * calling makeData. makeData writes the mode, each group followed by its buddies, then the permit
 * and deny entries into one brace-delimited, NUL-terminated string. The FLAP data-frame header is
 * then sized to that string.
 */
package com.pelnono.platform.chat.toc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TocSetConfigMsg extends TocMessage {
  private static final String BAD_MODE  = "Mode specified is not valid.";
  private static final String BAD_USERS = "groupUsersMap is null.";

  private static Log          log       = LogFactory.getLog("com.pelnono.platform.chat");

  private Map                 groupsUsersMap;
  private List                permit;
  private List                deny;
  private int                 mode;

  /**
   * Mode must be 1 to 4 and the map non-null, otherwise IllegalArgumentException is thrown before
   * any data is built.
   */
  TocSetConfigMsg(Map groupsUsersMap, List permit, List deny, int mode) throws IllegalArgumentException {
    super();
    this.groupsUsersMap = groupsUsersMap;
    this.permit = permit;
    this.deny = deny;
    this.mode = mode;

    if (groupsUsersMap == null) { throw new IllegalArgumentException(BAD_USERS); }

    if (mode < 1 || mode > 4) { throw new IllegalArgumentException(BAD_MODE); }

    type = TOC_SET_CONFIG;
    data = makeData();
    // The header has to be built after makeData, since its length field comes from the finished
    // data string.
    header = new FlapHeader(FlapHeader.DATA_FRAME, 0, (short) data.length());
  }

  /**
   * Set up the message data.
   * 
   * @return A String containing the toc_set_config message contents.
   */
  private String makeData() {
    // For example, mode 2, group Work with buddy jake, and permit amy give the command, a space,
    // then "{m 2\ng Work\nb jake\np amy\n}" and a NUL.
    StringBuffer outStr = new StringBuffer();
    Iterator groupsIt = null;
    String group = null;
    ArrayList groupUsers = null;
    int permitSize = 0;
    int denySize = 0;

    // Start with the command.
    outStr.append(TOC_SET_CONFIG_CMD);
    outStr.append(" ");

    // Set our mode.
    outStr.append("{");
    outStr.append("m");
    outStr.append(" ");
    outStr.append(mode);
    outStr.append("\n");

    // Loop through our group list.
    if (groupsUsersMap != null) {
      // Groups come out in the map's key iteration order, so a HashMap gives no fixed group order.
      groupsIt = groupsUsersMap.keySet().iterator();

      while (groupsIt.hasNext()) {
        group = (String) groupsIt.next();
        // Each value must be an ArrayList of Strings. A null value fails at size(), and any other
        // List type fails this cast.
        groupUsers = (ArrayList) groupsUsersMap.get(group);

        // Add our next group.
        outStr.append("g");
        outStr.append(" ");
        outStr.append(group);
        outStr.append("\n");

        // A group with no users still gets its "g" line.
        if (groupUsers.size() > 0) {

          if (log.isDebugEnabled()) log.debug("About to build user list, userSize is " + groupUsers.size());

          for (int i = 0; i < groupUsers.size(); i++) {

            // Add our next buddy.
            outStr.append("b");
            outStr.append(" ");
            outStr.append((String) groupUsers.get(i));
            outStr.append("\n");
          }
        }

      }
    }

    // Null permit or deny lists are skipped, so no "p" or "d" lines are written.
    if (permit != null) {
      permitSize = permit.size();

      for (int i = 0; i < permitSize; i++) {
        outStr.append("p");
        outStr.append(" ");
        outStr.append((String) permit.get(i));
        outStr.append("\n");
      }
    }

    if (deny != null) {
      denySize = deny.size();

      for (int i = 0; i < denySize; i++) {
        outStr.append("d");
        outStr.append(" ");
        outStr.append((String) deny.get(i));
        outStr.append("\n");
      }
    }

    outStr.append("}");

    // The NUL terminator is counted in data.length() and so in the header length.
    outStr.append("\0");
    return outStr.toString();
  }
}
