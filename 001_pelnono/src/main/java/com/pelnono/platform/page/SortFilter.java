package com.pelnono.platform.page;

import com.pelnono.platform.xml.JDOMUtils;

import java.io.IOException;
import java.net.URL;
import java.util.StringTokenizer;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;

/**
 * Reorders a page document's children with one shared XSL stylesheet, driven by the sortPages
 * attribute on the root.
 */
public class SortFilter {
	static Log log = LogFactory.getLog( "com.pelnono.platform.page");

	public static final String ASCENDING = "ascending";

	public static final String DESCENDING = "descending";

	public static final String LOWER_FIRST = "lower-first";

	public static final String SORT_PAGES_PARAM_ATTR = "sortPages";

	public static final String SORT_PARAM_SEPARATOR = ",";

	public static final String UPPER_FIRST = "upper-first";

	private static final String SORT_BY_PARAM = "sortBy";

	private static final String SORT_CASE_PARAM = "sortCase";

	private static final String SORT_ORDER_PARAM = "sortOrder";

	private static final String SORT_KEY_PARAM = "sortKey";

	private static final String SORT_TYPE_PARAM = "sortType";

	private static final String SORT_FILTER_XSL = "/resources/sort-filter.xsl";

	private static TransformerFactory xformFactory = null;

	private static volatile Templates sortFilterTempls = null;

	private SortFilter() {
	}

	/**
	 * Clears sort information (the sortPages param) from a page.
	 * 
	 * @param page
	 */
	public static void clearSortParams( Page page ) {
		// The page is not loaded here, so an unloaded or empty page is left as it is. With the
		// attribute gone, sortPage makes no changes.
		Document pageDoc = page.getPageData();
		if ( pageDoc == null ) {
			return;
		}

		// lock on the document
		synchronized (pageDoc) {
			Element rootElement = pageDoc.getRootElement();
			if ( rootElement != null ) {
				rootElement.removeAttribute( SORT_PAGES_PARAM_ATTR );
			}
		} // unlock doc
	} // clearSortParams

	/**
	 * Sorts the element order of the page document according to the 'sortPages' attribute of its root element.
	 * The attribute is a String with comma delimited parameters: sortBy, sortOrder, sortCase, sortKey, sortType.
	 * <p>
	 * Note that we return false if the page is null, has no data, or has no sortPages attribute.
	 * 
	 * @param page
	 * 
	 * @return true if the document was changed and replaced on the page.
	 */

	@SuppressWarnings("unchecked")
	public static boolean sortPage( Page page ) {
		log.debug( "Sorting page: " + page );

		try {
			if ( page == null ) {
				return false;
			}

			if ( page.isLoaded() == false ) {
				page.load();
			}
			Document pageDoc = page.getPageData();
			if ( pageDoc == null ) {
				log.error( "Page contains no data: " + page );
				return false;
			}
			boolean result = false;

			// lock on the document
			synchronized (pageDoc) {
				Element pageRoot = pageDoc.getRootElement();
				String sortPageParams = pageRoot.getAttributeValue( SORT_PAGES_PARAM_ATTR );
				if ( sortPageParams == null ) {
					// not requesting sorting at this time
					return false;
				}

				// Parameters are positional and StringTokenizer skips empty fields. So
				// "name,,upper-first" makes upper-first the sortOrder, not the sortCase, and
				// setting a later parameter needs every earlier one.
				StringTokenizer tk = new StringTokenizer( sortPageParams, SORT_PARAM_SEPARATOR );
				// Zero tokens means the attribute is empty or holds only separators.
				if ( tk.countTokens() < 1 ) {
					// At least a sortBy parameter must be specified
					log.error( "Invalid sortPageParams: " + sortPageParams );
					return false;
				}

				String sortBy = tk.nextToken().trim();
				String sortOrder = null;
				String sortCase = null;
				String sortKey = null;
				String sortType = null;
				// Defaults for other parameters
				if ( tk.hasMoreTokens() ) {
					sortOrder = tk.nextToken().trim();
				} else {
					sortOrder = ASCENDING;
				}

				if ( tk.hasMoreTokens() ) {
					sortCase = tk.nextToken().trim();
				} else {
					sortCase = LOWER_FIRST;
				}

				if ( tk.hasMoreTokens() ) {
					// sortKey default is blank, based on xsl
					sortKey = tk.nextToken().trim();
				}

				if ( tk.hasMoreTokens() ) {
					// sortType default is blank, based on xsl
					sortType = tk.nextToken().trim();
				}

				// Compile the sort stylesheet on first use
				if ( sortFilterTempls == null ) {
					init();
				}

				JDOMSource inputSrc = new JDOMSource( pageDoc );
				JDOMResult out = new JDOMResult();
				// The compiled Templates are shared across calls. A new Transformer is made each
				// time because a Transformer holds its own parameters and is not meant for
				// concurrent use.
				Transformer sortTransformer = sortFilterTempls.newTransformer();

				sortTransformer.setParameter( SORT_BY_PARAM, sortBy );
				sortTransformer.setParameter( SORT_CASE_PARAM, sortCase );
				sortTransformer.setParameter( SORT_ORDER_PARAM, sortOrder );

				// Parameters left unset keep the stylesheet's own defaults.
				if ( sortKey != null ) {
					sortTransformer.setParameter( SORT_KEY_PARAM, sortKey );
				}
				if ( sortType != null ) {
					sortTransformer.setParameter( SORT_TYPE_PARAM, sortType );
				}
				sortTransformer.transform( inputSrc, out );

				Document resultDoc = new Document( out.getResult() );
				result = false;
				// Page data is replaced only when the sorted result differs. Sorting an already
				// sorted page returns false and leaves the page untouched.
				if ( resultDoc != null && !JDOMUtils.compare( pageDoc, resultDoc ) ) {
					// move ahead only if document changed
					page.setPageData( resultDoc );
					result = true;
				}
			} // unlock pageDoc

			return ( result );
		} catch ( TransformerException e ) {
			log.error( "Transformer exception", e );
			return ( false );
		} catch ( JDOMException e ) {
			log.error( "JDOM exception", e );
			return ( false );
		} catch ( IOException e ) {
			log.error( "IOException", e );
			return ( false );
		} catch ( Exception e ) {
			log.error( "Exception", e );
			return ( false );
		} // catch
	} // sortPage

	/**
	 * Loads the stylesheet from the classpath and compiles it. sortPage treats a non-null
	 * sortFilterTempls as the sign that this has run.
	 */
	private static synchronized void init() throws Exception {
		if ( sortFilterTempls != null ) {
			return;
		}
		TransformerFactory factory = TransformerFactory.newInstance();

		URL filterURL = SortFilter.class.getResource( SORT_FILTER_XSL );
		Document styleDoc = JDOMUtils.parse( filterURL );
		Templates templs = factory.newTemplates( new JDOMSource( styleDoc ) );
		xformFactory = factory;
		sortFilterTempls = templs;
	}

} // SortFilter
