/*
 * Stand-in for a weblog server, the user's blog that SendToBlogAction posts to: a small working
 * replacement on xmlrpc 2.0.1's own WebServer that answers metaWeblog.newPost, the one method the
 * platform calls. Each post is stored as it was sent (blog id, user name, publish flag and the
 * post's fields; not the password) in a file of the given folder, and its id is returned.
 */
package blogserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.xmlrpc.WebServer;

/**
 * The metaWeblog handler, and a main that serves it:
 * <code>java blogserver.BlogServer &lt;port&gt; &lt;folder&gt;</code>; the blog's URL is then
 * <code>http://localhost:&lt;port&gt;/RPC2</code>.
 */
public class BlogServer
{
    private final File folder;

    /**
     * @param folder where the posts are stored, as post-&lt;id&gt;.properties
     */
    public BlogServer(File folder)
    {
        this.folder = folder;
        folder.mkdirs();
    }

    /**
     * metaWeblog.newPost: stores the post.
     *
     * @return the new post's id
     */
    public synchronized String newPost(String blogId, String userName, String password,
        Hashtable post, boolean publish) throws IOException
    {
        int id = 1;
        while (new File(folder, "post-" + id + ".properties").exists()) {
            id++;
        }
        Properties stored = new Properties();
        stored.setProperty("blogid", blogId);
        stored.setProperty("username", userName);
        stored.setProperty("publish", String.valueOf(publish));
        for (Enumeration keys = post.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            stored.setProperty(key.toString(), post.get(key).toString());
        }
        OutputStream out = new FileOutputStream(new File(folder, "post-" + id + ".properties"));
        try {
            stored.store(out, "metaWeblog.newPost");
        } finally {
            out.close();
        }
        return String.valueOf(id);
    }

    /**
     * Serves metaWeblog on a port of this machine.
     *
     * @param args the port and the folder the posts go to
     */
    public static void main(String[] args)
    {
        WebServer server = new WebServer(Integer.parseInt(args[0]));
        server.addHandler("metaWeblog", new BlogServer(new File(args[1])));
        server.start();
    }
}
