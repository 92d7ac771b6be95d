/*
 * Holds one call-history record: direction, outcome, raw and cleaned party addresses, a date
 * string, a duration in seconds and a creation timestamp. The constructor derives the cleaned
 * names once through VoipManager.cleanName. The display names start null and, when first read,
 * fall back to the cleaned names. toElement and create convert the record to and from a JDOM
 * "call" element, with the creation time serving as its "id" attribute. calcDuration and
 * calcDurationMillis format a length as mm:ss, or as hh:mm:ss once it reaches an hour.
 */
package com.pelnono.platform.voip;

import org.jdom.Element;

/*
Keeps track of all information necessary about an incoming or outgoing Call
*/
public class CallLogInfo
{
    /**
     * Type and status are stored as plain ints; no constructor or parser checks that they fall in
     * these ranges.
     */
    public final static int CALL_TYPE_OUTGOING = 0;
    public final static int CALL_TYPE_INCOMING = 1;
    

    public final static int STATUS_SUCCESS = 0;
    public final static int STATUS_ABORTED = 1;
    public final static int STATUS_MISSED = 2;

    /**
     * Field defaults match CALL_TYPE_OUTGOING and STATUS_SUCCESS, but both constructors overwrite
     * them.
     */
    private int callType = 0;
    private int status = 0;
    private String from = null;
    /**
     * Derived from the raw address at construction; setCleanFrom/setCleanTo can replace it later.
     */
    private String cleanFrom = null;
    private String to = null;
    private String cleanTo = null;
    private String date = null;
    private int duration = 0;
    /**
     * Milliseconds; toElement writes it as the element's id, so two records made in the same
     * millisecond share an id.
     */
    private long creationTime = 0;

    /**
     * Null means "not chosen yet"; the getters then copy the cleaned name in and keep it.
     */
    private String toDisplayName = null;
    private String fromDisplayName = null;
    
    
    /**
     * Stamps the record with the current wall-clock time in milliseconds.
     */
    public CallLogInfo(int callType, int status, String from, String to, String date, int duration)
    {
	this(callType, status, from, to, date, duration, System.currentTimeMillis());
    }

    public CallLogInfo(int callType, int status, String from, String to, String date, int duration, long creationTime)
    {
	this.callType = callType;
	this.status = status;
	this.from = from;
	this.cleanFrom = VoipManager.cleanName(from);
	this.to = to;
	this.cleanTo = VoipManager.cleanName(to);
	this.date = date;
	this.duration = duration;
	this.creationTime = creationTime;
    }

    public int getType()
    {
	return callType;
    }

    public int getStatus()
    {
	return status;
    }

    public String getFrom()
    {
	return from;
    }

    public String getCleanFrom()
    {
	return cleanFrom;
    }

    /**
     * Once the fallback is copied, a later setCleanFrom no longer changes the display name.
     * Setting it back to null re-enables the fallback on the next read.
     */
    public String getFromDisplayName()
    {
	if(fromDisplayName == null)
	    fromDisplayName = getCleanFrom();
	return fromDisplayName;
    }

    public void setFromDisplayName(String name)
    {
	fromDisplayName = name;
    }
    
    /**
     * Does not touch a display name already cached from the old clean value.
     */
    public void setCleanFrom(String clean)
    {
	cleanFrom = clean;
    }
    
    public String getTo()
    {
	return to;
    }

    public String getCleanTo()
    {
	return cleanTo;
    }

    public String getToDisplayName()
    {
	if(toDisplayName == null)
	    toDisplayName = getCleanTo();
	return toDisplayName;
    }

    public void setToDisplayName(String name)
    {
	toDisplayName = name;
    }
    
    public void setCleanTo(String clean)
    {
	cleanTo = clean;
    }

    public String getDate()
    {
	return date;
    }

    public int getDuration()
    {
	return duration;
    }

    /**
     * Zero or negative durations return "0", not the "00:00" that calcDuration(0) would produce.
     */
    public String getDurationAsString()
    {
	if(duration <= 0)
	    return "0";
	
        return calcDuration(duration);
    }

    /*
      Takes in the number of seconds and returns something like:
      03:12
      10:56:04
    */
    public static String calcDuration(int theSeconds)
    {
        // Splits seconds into hours, minutes and remainder by integer division. For example, 3724
        // gives 1 h, then 124 s left gives 2 min, then 4 s, which prints as "01:02:04", while 192
        // prints as "03:12".
        int timeInSeconds = theSeconds;
        int hours = timeInSeconds / 3600;
        timeInSeconds -= hours * 3600;
        int minutes = timeInSeconds / 60;
        timeInSeconds -= minutes * 60;
        int seconds = timeInSeconds;

        String hourString = null;
        String minuteString = null;
        String secondString = null;

        // The hour field is dropped when zero. From ten hours up it is printed unpadded and can
        // grow past two digits, so 360000 s gives "100:00:00".
        if(hours > 0)
        {
            if(hours < 10)
                hourString = new StringBuffer().append( "0" ).append( hours ).toString();
            else
                hourString = Long.toString(hours);
        }

        // Minutes and seconds are always zero-padded to two digits, since each is below 60 after
        // the subtractions.
        if(minutes < 10)
            minuteString = new StringBuffer().append( "0" ).append( minutes ).toString();
        else
            minuteString = Long.toString(minutes);

        if(seconds < 10)
            secondString = new StringBuffer().append( "0" ).append( seconds ).toString();
        else
            secondString = Long.toString(seconds);

        String results = null;

        if(hourString == null)
            results = minuteString + ":" + secondString;
        else
            results = hourString + ":" + minuteString + ":" + secondString;

        return results;
    }


    /*
      Takes in the number of milliseconds and returns something like:
      03:12
      10:56:04
    */
    public static String calcDurationMillis(int numMilliseconds)
    {
        //number of seconds (rounded down)
        int timeInSeconds = numMilliseconds / 1000;
        // Works on the truncated seconds, so 1999 ms formats as "00:01" and anything under 1000 ms
        // as "00:00".
        int hours = timeInSeconds / 3600;
        timeInSeconds -= hours * 3600;
        int minutes = timeInSeconds / 60;
        timeInSeconds -= minutes * 60;
        int seconds = timeInSeconds;

        String hourString = null;
        String minuteString = null;
        String secondString = null;

        if(hours > 0)
        {
            if(hours < 10)
                hourString = new StringBuffer().append( "0" ).append( hours ).toString();
            else
                hourString = Long.toString(hours);
        }

        if(minutes < 10)
            minuteString = new StringBuffer().append( "0" ).append( minutes ).toString();
        else
            minuteString = Long.toString(minutes);

        if(seconds < 10)
            secondString = new StringBuffer().append( "0" ).append( seconds ).toString();
        else
            secondString = Long.toString(seconds);

        String results = null;

        if(hourString == null)
            results = minuteString + ":" + secondString;
        else
            results = hourString + ":" + minuteString + ":" + secondString;

        return results;
    }


    /**
     * Decimal text of the millisecond timestamp; create parses it back with Long.parseLong.
     */
    public String getCreationTimeAsString()
    {
	return Long.toString(creationTime);
    }

    public long getCreationTime()
    {
	return creationTime;
    }

    /**
     * Display names are written through their getters, so the cleaned-name fallback is written
     * out, and cached, even if none was set. The cleaned names themselves are not written.
     */
    public Element toElement()
    {
      Element callEl = new Element("call");
      callEl.setAttribute("id", getCreationTimeAsString());
      callEl.setAttribute("type", Integer.toString(getType()));
      callEl.setAttribute("status", Integer.toString(getStatus()));

      Element fromElement = new Element("from");
      fromElement.setText(getFrom());
      Element fromDisplayName = new Element("fromDisplayName");
      fromDisplayName.setText(getFromDisplayName());
      Element toElement = new Element("to");
      toElement.setText(getTo());
      Element toDisplayName = new Element("toDisplayName");
      toDisplayName.setText(getToDisplayName());
      Element date = new Element("date");
      date.setText(getDate());
      Element durationEl = new Element("duration");
      durationEl.setText(Integer.toString(getDuration()));

      callEl.addContent(fromElement);
      callEl.addContent(fromDisplayName);
      callEl.addContent(toElement);
      callEl.addContent(toDisplayName);
      callEl.addContent(date);
      callEl.addContent(durationEl);
      
      return callEl;
    }

    /**
     * The id, type, status and duration values and the from, to, date and duration children are
     * required: a missing attribute makes the parse throw NumberFormatException, and a missing
     * child throws NullPointerException. Only the two display-name children are optional.
     */
    public static CallLogInfo create(Element callEl)
    {
      long creationTime = Long.parseLong(callEl.getAttributeValue("id"));
      int type = Integer.parseInt(callEl.getAttributeValue("type"));
      int status = Integer.parseInt(callEl.getAttributeValue("status"));
      String from = callEl.getChild("from").getText();
      String to = callEl.getChild("to").getText();
      String date = callEl.getChild("date").getText();
      int duration = Integer.parseInt(callEl.getChild("duration").getText());

      Element fromEl = callEl.getChild("fromDisplayName");
      String fromDisplayName = null;
      if(fromEl != null)
        fromDisplayName = fromEl.getText();

      Element toEl = callEl.getChild("toDisplayName");
        String toDisplayName = null;
        if(toEl != null)
          toDisplayName = toEl.getText();

      // The cleaned names are recomputed from the raw addresses, since the XML does not carry
      // them.
      CallLogInfo logInfo = new CallLogInfo(type, status, from, to, date, duration, creationTime);   
      // Applied only when present, so a record without these children falls back to its cleaned
      // names on first read.
      if(fromDisplayName != null)
        logInfo.setFromDisplayName(fromDisplayName);
      if(toDisplayName != null)
        logInfo.setToDisplayName(toDisplayName);
        
      return logInfo;
    }

    /**
     * Reading the display names here can cache the fallback values as a side effect, just as a
     * direct getter call would.
     */
    public String toString()
    {
	StringBuffer buffer = new StringBuffer();
	buffer.append(new StringBuffer().append( "type=" ).append( getType() ).append( "\n" ).toString());
	buffer.append(new StringBuffer().append( "status=" ).append( getStatus() ).append( "\n" ).toString());
	buffer.append(new StringBuffer().append( "from=" ).append( getFrom() ).append( "\n" ).toString());
	buffer.append(new StringBuffer().append( "fromDisplayName=" ).append( getFromDisplayName() ).append( "\n" ).toString());
	buffer.append(new StringBuffer().append( "to=" ).append( getTo() ).append( "\n" ).toString());
	buffer.append(new StringBuffer().append( "toDisplayName=" ).append( getToDisplayName() ).append( "\n" ).toString());
	buffer.append(new StringBuffer().append( "date=" ).append( getDate() ).append( "\n" ).toString());
	buffer.append(new StringBuffer().append( "duration=" ).append( getDuration() ).append( "\n" ).toString());
	buffer.append(new StringBuffer().append( "creationTime=" ).append( getCreationTimeAsString() ).toString());
	return buffer.toString();
	}
}
