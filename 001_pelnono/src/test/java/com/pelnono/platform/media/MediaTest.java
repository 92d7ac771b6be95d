/*
 * JUnit 3 tests for Media. They cover a field round trip after the URL constructor, parsing of a
 * song element with thirteen children, the element counts from toContentList, recognition of a
 * local mp3, page initialization through PageService, and rejected or unparsable input. Each test
 * builds its own data, so setUp does nothing. testLocalFile writes an empty file into the working
 * directory, and the two page tests hand PageService the working directory and a template file
 * path.
 */
package com.pelnono.platform.media;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.PageService;
import com.pelnono.platform.xml.InvalidElementException;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.jdom.Element;

/**
 * Test cases for the method of Media.class.
 */
public class MediaTest extends TestCase 
{
    /**
     * Text fixtures are compared with String getters. The int ones are either set directly or
     * written as element text with Integer.toString and expected back as ints.
     */
    private static final String ALBUM1 = "Apostrophe";
    private static final String ALBUM2 = "Electric Ladyland";
    private static final String ALBUM3 = "Hail to the Thief";
    private static final String ARTIST1 = "Frank Zapper";
    private static final String ARTIST2 = "Jimi Hendrix";
    private static final String ARTIST3 = "Radiohead";
    private static final String BIT_RATE1 = "96 kbps";
    private static final String BIT_RATE2 = "128 kbps - VBR";
    private static final String COMPOSER1 = "Frank Zapper";
    private static final String COMPOSER2 = "Jimi Hendrix";
    private static final String COMPOSER3 = "Radiohead";
    private static final String ENCODER1 = "Creative PlayCenter 2.0";
    private static final int    FILE_SIZE1 = 3000000;
    private static final String GENRE1 = "Progressive Rock";
    private static final String GENRE2 = "Psychadelic Rock";
    private static final String GENRE3 = "Electronica Rock";
    private static final int    SAMPLE_RATE1 = 44100;
    private static final String SPECIAL_TAG1 = "Encoding";
    private static final String TITLE1 = "Cosmik Debris";
    private static final String TITLE2 = "Crosstown Traffic";
    private static final String TITLE3 = "2+2=5 -The Lukewarm-";
    private static final int    TIME1 = 10000;
    private static final int    TIME2 = 20000;
    private static final int    TIME3 = 30000;
    private static final int    TRACK1 = 1;
    private static final int    TRACK2 = 2;
    private static final int    TRACK3 = 3;
    private static final String URL_STRING1 = "http://www.media-host.example/fake.mp3";
    private static final String YEAR1 = "1974";
   	private static final String YEAR2 = "1968";
   	private static final String YEAR3 = "2003";
    
    
    
    /**
     * JUnit 3 name constructor: the name selects the test method to run.
     */
    public MediaTest(String name) 
    {
        super(name);
    }
    
	protected void setUp() throws Exception 
	{
	}
	
	/**
	 * Sets seven fields by setter and reads each back, then checks a custom attribute. Clearing
	 * the "album" key empties getAlbum, which shows album lives in the same attribute store.
	 */
	public void testURLCtor()
	{
		URL t1URL = null;
		try 
		{
			t1URL = new URL(URL_STRING1);
		} 
		catch (MalformedURLException e) 
		{
			System.out.println("Couldn't build test data - "+e);
			// A malformed URL stops the whole JVM with status -1 rather than reporting a test
			// failure.
			System.exit(-1);
		}
		
		Media media = new Media(t1URL);
		media.setAlbum(ALBUM1);
		media.setArtist(ARTIST1);
		media.setGenre(GENRE1);
		media.setPlayingTime(TIME1);
		media.setTitle(TITLE1);
		media.setTrackNumber(TRACK1);
		media.setYear(YEAR1);
		
		Assert.assertEquals(media.getAlbum(), ALBUM1);
		Assert.assertEquals(media.getArtist(), ARTIST1);
		Assert.assertEquals(media.getGenre(), GENRE1);
		Assert.assertEquals(media.getPlayingTime(), TIME1);
		Assert.assertEquals(media.getTitle(), TITLE1);
		Assert.assertEquals(media.getTrackNumber(), TRACK1);
		Assert.assertEquals(media.getYear(), YEAR1);
		Assert.assertEquals(media.getStreamURL(), t1URL);
		
		media.setAttribute(SPECIAL_TAG1, ENCODER1);
		Assert.assertEquals(media.getAttribute(SPECIAL_TAG1), ENCODER1);
		
    	Assert.assertTrue(media.clearAttribute("album"));
    	Assert.assertEquals(media.getAlbum(), null);
	}
	
    /**
     * Builds a song element with thirteen children, one per field, and checks that Media(Element)
     * maps each one back. Numbers parse from decimal text, songURL becomes the stream URL, and
     * composer, which has no getter here, is read as a plain attribute.
     */
    public void testElementCtor()
    {	
	    URL t1URL = null;
	    try 
	    {
	    	t1URL = new URL(URL_STRING1);
	    } 
	    catch (MalformedURLException e) 
	    {
	    	System.out.println("Couldn't build test data - "+e);
	    	System.exit(-1);
	    }
			
		Element songEl = new Element("song");
		List children = new ArrayList();
		Element childEl = new Element("album");
		childEl.setText(ALBUM2);
		children.add(childEl);
		childEl = new Element("artist");
		childEl.setText(ARTIST2);
		children.add(childEl);
		childEl = new Element("title");
		childEl.setText(TITLE2);
		children.add(childEl);
		childEl = new Element("genre");
		childEl.setText(GENRE2);
		children.add(childEl);
		childEl = new Element("songURL");
		childEl.setText(URL_STRING1);
		children.add(childEl);
		childEl = new Element("bitrate");
		childEl.setText(BIT_RATE2);
		children.add(childEl);
		childEl = new Element("composer");
		childEl.setText(COMPOSER2);
		children.add(childEl);
		childEl = new Element("encoder");
		childEl.setText(ENCODER1);
		children.add(childEl);
		childEl = new Element("fileSize");
		childEl.setText(Integer.toString(FILE_SIZE1));
		children.add(childEl);
		childEl = new Element("playingTime");
		childEl.setText(Integer.toString(TIME1));
		children.add(childEl);
		childEl = new Element("sampleRate");
		childEl.setText(Integer.toString(SAMPLE_RATE1));
		children.add(childEl);
		childEl = new Element("trackNumber");
		childEl.setText(Integer.toString(TRACK1));
		children.add(childEl);
		childEl = new Element("year");
		childEl.setText(YEAR1);
		children.add(childEl);
		
		// setContent replaces any existing children of songEl with the list, in list order.
		songEl.setContent(children);
		
		Media media = null;
		try 
		{
			media = new Media(songEl);
		} 
		catch (InvalidElementException e) 
		{
			System.out.println("testElementCtor -- invalid element"+songEl);
			System.exit(-1);
		}
		
		Assert.assertEquals(media.getAlbum(), ALBUM2);
		Assert.assertEquals(media.getArtist(), ARTIST2);
		Assert.assertEquals(media.getTitle(), TITLE2);
		Assert.assertEquals(media.getGenre(), GENRE2);
		Assert.assertEquals(media.getStreamURL(), t1URL);
		Assert.assertEquals(media.getBitRate(), BIT_RATE2);
		Assert.assertEquals(media.getAttribute("composer"), COMPOSER2);
		Assert.assertEquals(media.getEncoder(), ENCODER1);
		Assert.assertEquals(media.getFileSize(), FILE_SIZE1);
		Assert.assertEquals(media.getPlayingTime(), TIME1);
		Assert.assertEquals(media.getSampleRate(), SAMPLE_RATE1);
		Assert.assertEquals(media.getTrackNumber(), TRACK1);
		Assert.assertEquals(media.getYear(), YEAR1);
    } 
    
    
	public void testToContentList()
	{
		URL t1URL = null;
		try 
		{
			t1URL = new URL(URL_STRING1);
		} 
		catch (MalformedURLException e) 
		{
			System.out.println("Couldn't build test data - "+e);
			System.exit(-1);
		}
		Media media = new Media(t1URL);
		List content = media.toContentList();
		// A Media built from a URL alone yields two elements, songURL and streamURL (the URL is
		// also its stream); unset fields are left out. The order follows the metadata map.
		Assert.assertEquals(content.size(), 2);
		// The names are gathered first so the check holds whichever order the two elements come
		// in.
		List names = new ArrayList();
		names.add(((Element) content.get(0)).getName());
		names.add(((Element) content.get(1)).getName());
		Assert.assertTrue(names.contains("songURL") && names.contains("streamURL"));
		media.setBitRate(BIT_RATE2);
		media.setTitle(TITLE2);
		content = media.toContentList();
		// Setting bit rate and title adds two elements: 2 + 2 = 4.
		Assert.assertEquals(content.size(), 4);
	}

	/**
	 * A song file of the disk, by its absolute and generic paths: its URL is a file: URL that
	 * opens, so it is a local mp3, not a stream.
	 */
	public void testLocalFile() throws Exception
	{
		// An empty file is enough: the test checks only naming and type, and the file must exist
		// for its URL to open.
		File song = new File("media-local.mp3");
		new FileOutputStream(song).close();
		// The first argument is the absolute location used for the URL; the second is the generic
		// path that getPath returns, as the asserts below check.
		Media media = new Media(song.getAbsolutePath(), "Music/media-local.mp3");
		assertEquals("file", media.toURL().getProtocol());
		assertEquals(song.getAbsolutePath(), media.toURL().getPath());
		assertEquals(Media.MP3_TYPE, media.getType());
		assertFalse(media.isStream());
		assertEquals("Music/media-local.mp3", media.getPath());
	}

	/**
	 * A new page of a type whose init class is MediaPageInit takes the Media's fields: the
	 * template's title is replaced, the URLs are added; the page reads back as the same Media.
	 */
	public void testPageInit() throws Exception
	{
		PageService pages = new PageService(getClass().getClassLoader(),
			new File(".").getAbsolutePath(), "data/media-page-templates.xml", null);
		Media media = new Media(new URL(URL_STRING1));
		media.setTitle(TITLE2);
		// createPage with type "song" runs MediaPageInit, as the javadoc above says. Each element
		// of media.toContentList either overwrites the text of the template's first child with
		// that name or is appended to the root.
		Element root = pages.createPage("data/song1", "Song", "song", media).getPageData().getRootElement();
		// A single title shows the template's title was overwritten rather than joined by a second
		// one. The total of four counts the template's children plus any appended elements.
		assertEquals(1, root.getChildren("title").size());
		assertEquals(4, root.getChildren().size());
		// The page root reads back as a Media, and getID returns the page ID "data/song1".
		Media back = new Media(root);
		assertEquals(TITLE2, back.getTitle());
		assertEquals(URL_STRING1, back.getStreamPath());
		assertEquals("data/song1", back.getID());
	}

	/**
	 * Elements that are not songs or pages are refused; a page made from something that is not a
	 * Media keeps its template; a number field that holds no number reads as 0.
	 */
	public void testErrors() throws Exception
	{
		// Both bad inputs must throw InvalidElementException. The empty catch is the passing case,
		// and fail() runs only if construction succeeds.
		try
		{
			new Media((Element) null);
			fail("null element");
		}
		catch (InvalidElementException e) { }
		try
		{
			new Media(new Element("album"));
			fail("album element");
		}
		catch (InvalidElementException e) { }
		PageService pages = new PageService(getClass().getClassLoader(),
			new File(".").getAbsolutePath(), "data/media-page-templates.xml", null);
		// A String as init data fails MediaPageInit's instanceof check, so the page keeps the
		// template's title text "untitled".
		Page page = pages.createPage("data/song2", "Song", "song", TITLE2);
		assertEquals("untitled", page.getPageData().getRootElement().getChildText("title"));
		Media media = new Media();
		// getPlayingTime does not treat minutes:seconds text as a number, so times are stored as
		// plain integer text, such as testElementCtor's "10000".
		media.setAttribute("playingTime", "3:20");
		assertEquals(0, media.getPlayingTime());
	}
}
