/*
 * Serves files under the file server's resource base through Jetty's DefaultServlet, limited to
 * the device the screen-share service has selected. doGet decodes the request URI, rejects with
 * 403 any request not from the selected device's address, for a missing file or one outside the
 * base, or one the service does not approve, and otherwise hands the request to DefaultServlet.
 * DefaultServlet then looks the file up through the overridden getResource, which repeats the
 * containment check. debugRangeInfo only logs how the Range headers would be split and changes
 * nothing.
 */
package com.galvalia.screenshare.service.webserver;

import android.text.TextUtils;
import android.util.Log;

import com.galvalia.screenshare.ScreenShareService;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpHeaders;
import org.eclipse.jetty.server.InclusiveByteRange;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.util.URIUtil;
import org.eclipse.jetty.util.UrlEncoded;
import org.eclipse.jetty.util.resource.FileResource;
import org.eclipse.jetty.util.resource.Resource;

public class MediaFilesServlet extends DefaultServlet {
    /**
     * Fixed serialization id for this Serializable servlet class.
     */
    private static final long serialVersionUID = 11L;
    private static final String TAG = "MediaFilesServlet";
    /**
     * Constant switch for the detailed logging in debugRangeInfo and getResource.
     */
    private static final boolean DEBUG = true;
    private final String mPackageName;
    private final HttpFileServer mFileServer;
    
    public MediaFilesServlet(String packageName, HttpFileServer fileServer) {
        mPackageName = packageName;
        mFileServer = fileServer;
    }
    
    /**
     * Asks the service whether this download may go ahead; the empty ifRange means no range is
     * passed on.
     */
    private boolean onHttpDownloadFile(String requestUri, String ifRange) {
        return ScreenShareService.informHttpDownloadFile(mPackageName, requestUri, ifRange);
    }
    
    /**
     * Canonical paths resolve ".." and links before comparing, so "/sdcard/../etc/x" fails against
     * base "/sdcard". The trailing separator keeps "/sdcard2" out, an empty base means the root
     * directory, and an IOException counts as outside.
     */
    private static boolean isInsideBase(String base, File f) {
        try {
            String basePath = new File(TextUtils.isEmpty(base) ? File.separator : base).getCanonicalPath();
            String filePath = f.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String url = request.getRequestURI();
        // Decoded before building the file path, so "%20" in the URI matches a space in the file
        // name.
        url = UrlEncoded.decodeString(url, 0, url.length(), null);
        String resourceBase = mFileServer.getResourceBase();
        String fullUrl = mFileServer.getBaseUrl();
        // Appends the path to the base URL without a double slash; otherwise fullUrl stays the
        // bare base URL.
        if (url != null && url.startsWith("/") && fullUrl != null
                && fullUrl.endsWith("/")) {
            fullUrl += url.substring(1);
        }
        String encodeUrl = url;
        File f = new File(mFileServer.getResourceBase() + url);
        Log.i(TAG, "handle, uri = " + request.getRequestURI() + ", encodeUrl = " + encodeUrl + ", resourceBase = "
                + resourceBase + ", exist = " + f.exists());
        Log.i(TAG, "handle, fullUrl = " + fullUrl);
        String connectedIp = ScreenShareService.getSelectedDeviceAddress();
        String requestIp = request.getRemoteAddr();
        Log.i(TAG, "handle, connectedIp = " + connectedIp + ", requestIp = " + requestIp);
        debugRangeInfo(request);
        // The conditions short-circuit, so the service is asked only after the address, existence
        // and containment checks pass.
        if (TextUtils.isEmpty(requestIp) || !requestIp.equals(connectedIp) || !f.exists()
                || !isInsideBase(resourceBase, f) || !onHttpDownloadFile(fullUrl, "")) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            Log.e(TAG, "handle, refuse to download file " + url);
            return;
        }
        // DefaultServlet does the actual serving, including Range and conditional headers, and
        // finds the file through getResource.
        super.doGet(request, response);
    }
    
    private void debugRangeInfo(HttpServletRequest request) {
        String pathInContext = URIUtil.addPaths(mFileServer.getResourceBase(), request.getPathInfo());
        if (DEBUG) Log.d(TAG, "Path in context: " + pathInContext + ", request path: " + request.getPathInfo());
        Enumeration reqRanges = request.getHeaders(HttpHeaders.RANGE);
        if (reqRanges == null || !reqRanges.hasMoreElements()) {
            if (DEBUG) Log.e(TAG, "NO range request!");
        } else {
            File f = new File(pathInContext);
            if (f.exists() && !f.isDirectory()) {
                long content_length = f.length();
                // satisfiableRanges drops ranges that fall outside content_length; an empty result
                // is what DefaultServlet answers with 416.
                List ranges = InclusiveByteRange.satisfiableRanges(reqRanges, content_length);
                if (ranges == null || ranges.size() == 0) {
                    if (DEBUG) Log.d(TAG, "Should send 416 response.");
                } else if (ranges.size() == 1) {
                    InclusiveByteRange singleSatisfiableRange = (InclusiveByteRange) ranges.get(0);
                    long singleLength = singleSatisfiableRange.getSize(content_length);
                    if (DEBUG) Log.d(TAG, "Send range : " + singleSatisfiableRange.getFirst(content_length) + " to " + singleLength);
                } else {
                    for (int i = 0; i < ranges.size(); ++i) {
                        InclusiveByteRange ibr = (InclusiveByteRange) ranges.get(i);
                        long start = ibr.getFirst(content_length);
                        long size = ibr.getSize(content_length);
                        if (DEBUG) Log.d(TAG, "Send mutil-range " + i + ": " + start + " to " + (start + size));
                    }
                }
            } else {
                if (DEBUG) Log.e(TAG, "File doesn't exist.");
            }
        }
    }
    
    @Override
    public Resource getResource(String pathInContext) {
        if (DEBUG) Log.d(TAG, "getResource.pathInContext=" + pathInContext);
        try {
            // The path is resolved as a child of the base, and anything resolving outside it gets
            // null, so no content is found.
            File f = new File(mFileServer.getResourceBase(), pathInContext);
            if (!isInsideBase(mFileServer.getResourceBase(), f)) {
                return null;
            }
            // Existing regular files are wrapped directly; directories, missing files and the
            // caught exceptions fall through to DefaultServlet's own lookup.
            if (f.exists() && !f.isDirectory()) {
                if (DEBUG) Log.d(TAG, "File URL= " + f.toURI().toURL());
                return new FileResource(f.toURI().toURL());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return super.getResource(pathInContext);
    }
}
