/*
 * Serves files under the file server's resource base to the one device the screen-share service
 * has selected, as a Jetty handler. handle first builds the public URL of the target and refuses
 * with 403 unless the caller's address matches the selected device, the file exists and resolves
 * inside the base, and the service approves the download. Approved requests pass to
 * handleFileRequest, which streams the file itself for GET and HEAD and leaves other methods to
 * the inherited ResourceHandler. Both the base directory and the base URL are read from the shared
 * HttpFileServer on every request.
 */
package com.galvalia.screenshare.service.webserver;

import android.text.TextUtils;

import com.galvalia.screenshare.ScreenShareService;
import com.galvalia.screenshare.service.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpMethods;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.WriterOutputStream;
import org.eclipse.jetty.server.AbstractHttpConnection;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.URIUtil;
import org.eclipse.jetty.util.resource.FileResource;
import org.eclipse.jetty.util.resource.Resource;

public class MediaFilesHandler extends ResourceHandler {
    private static final String TAG = "MediaFilesHandler";
    /**
     * Identifies this app to ScreenShareService when a download is reported for approval.
     */
    private final String mPackageName;
    private final HttpFileServer  mFileServer;
    
    public MediaFilesHandler(String packageName, HttpFileServer fileServer) {
        mPackageName = packageName;
        mFileServer = fileServer;
    }
    
    /**
     * Returns the service's verdict; a false result makes handle answer 403, and the empty ifRange
     * means no range is passed on.
     */
    private boolean onHttpDownloadFile(String requestUri, String ifRange) {
        return ScreenShareService.informHttpDownloadFile(mPackageName, requestUri, ifRange);
    }
    
    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first: with base
     * "/sdcard", "/sdcard/../etc/x" becomes "/etc/x" and fails. The appended separator stops
     * "/sdcard2/x" from matching "/sdcard". An empty base becomes the root directory, so every
     * file passes, and any IOException counts as outside.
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
    public void handle(String target, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        String resourceBase = mFileServer.getResourceBase();
        String fullUrl = mFileServer.getBaseUrl();
        if (target != null && target.startsWith("/") && fullUrl != null
                && fullUrl.endsWith("/")) {
            fullUrl += target.substring(1);
        }
        String encodeUrl = target;
        File f = new File(mFileServer.getResourceBase() + target);
        Log.i(TAG, "handle, url = " + target + ", encodeUrl = " + encodeUrl + ", resourceBase = "
                + resourceBase + ", exist = " + f.exists());
        Log.i(TAG, "handle, fullUrl = " + fullUrl);
        String connectedIp = ScreenShareService.getSelectedDeviceAddress();
        String requestIp = baseRequest.getRemoteAddr();
        Log.i(TAG, "handle, connectedIp = " + connectedIp + ", requestIp = " + requestIp);
        // The conditions short-circuit in order, so the service is only asked about a download
        // once the address, existence and containment checks have passed.
        if (TextUtils.isEmpty(requestIp) || !requestIp.equals(connectedIp) || !f.exists()
                || !isInsideBase(resourceBase, f) || !onHttpDownloadFile(fullUrl, "")) {
            // Marking the request handled stops later Jetty handlers from serving it after the
            // 403.
            baseRequest.setHandled(true);
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            Log.e(TAG, "handle, refuse to download file " + target);
            return;
        }
        try {
            handleFileRequest(f, encodeUrl, baseRequest, request, response);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            // An error status can only be sent before the response is committed; after that only
            // an IOException is rethrown, and any other exception is logged and dropped.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } else if (e instanceof IOException) {
                throw (IOException) e;
            }
        }
    }
    
    /**
     * Does nothing if another handler has already marked the request handled; pathTarget is what
     * the inherited ResourceHandler receives when this method delegates to it.
     */
    public void handleFileRequest(File f, String pathTarget, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException,
            URISyntaxException {
        Log.i(TAG, "handleFileRequest, 1");
        if (!baseRequest.isHandled()) {
            Log.i(TAG, "handleFileRequest, 2");
            boolean skipContentBody = false;
            // Methods other than GET and HEAD go to the inherited handler; HEAD follows the GET
            // path but sends headers only.
            if (!HttpMethods.GET.equals(request.getMethod())) {
                Log.i(TAG, "handleFileRequest, 3, method = " + request.getMethod());
                if (!HttpMethods.HEAD.equals(request.getMethod())) {
                    Log.i(TAG, "handleFileRequest, 4");
                    super.handle(pathTarget, baseRequest, request, response);
                    return;
                }
                skipContentBody = true;
            }
            Log.i(TAG, "handleFileRequest, 5");
            Resource resource = new FileResource(f.toURI().toURL());
            if (resource == null || !resource.exists()) {
                // A missing file is left to the inherited handler, except Jetty's
                // directory-listing stylesheet, which is served from getStylesheet as CSS.
                if (!pathTarget.endsWith("/jetty-dir.css")) {
                    super.handle(pathTarget, baseRequest, request, response);
                    return;
                }
                resource = getStylesheet();
                if (resource == null) {
                    return;
                }
                response.setContentType("text/css");
            }
            // When aliases are enabled and the file is reached through an alias, the request is
            // left unhandled, so no response is written here.
            if (isAliases() && resource.getAlias() != null) {
                Log.i(TAG, "handleFileRequest, " + resource + " aliased to " + resource.getAlias());
                return;
            }
            baseRequest.setHandled(true);
            if (resource.isDirectory()) {
                // A directory requested without a trailing slash is redirected to the slashed URL,
                // so relative links inside its listing resolve against the directory.
                if (!request.getPathInfo().endsWith("/")) {
                    response.sendRedirect(response.encodeRedirectURL(URIUtil.addPaths(request.getRequestURI(), "/")));
                    return;
                }
                Resource welcome = getWelcome(resource);
                if (welcome == null || !welcome.exists()) {
                    doDirectory(request, response, resource);
                    baseRequest.setHandled(true);
                    return;
                }
                resource = welcome;
            }
            long last_modified = resource.lastModified();
            if (last_modified > 0) {
                long if_modified = request.getDateHeader("If-Modified-Since");
                // Compared in whole seconds because HTTP dates carry no milliseconds: a file
                // modified at 1500 ms and a header of 1000 ms both give 1, so 304 is sent.
                if (if_modified > 0 && last_modified / 1000 <= if_modified / 1000) {
                    response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    return;
                }
            }
            // The MIME type comes from the resource's extension, falling back to the request
            // path's extension; null leaves the content type unset.
            Buffer mime = getMimeTypes().getMimeByExtension(resource.toString());
            if (mime == null) {
                mime = getMimeTypes().getMimeByExtension(request.getPathInfo());
            }
            doResponseHeaders(response, resource, mime != null ? mime.toString() : null);
            response.setDateHeader("Last-Modified", last_modified);
            if (!skipContentBody) {
                OutputStream out = null;
                try {
                    // getOutputStream throws IllegalStateException if a writer was already taken
                    // for this response, so the writer is wrapped as a stream instead.
                    out = response.getOutputStream();
                } catch (IllegalStateException e) {
                    out = new WriterOutputStream(response.getWriter());
                }
                // Jetty's own connection output can send the file's input stream directly; any
                // other stream gets the whole file written from offset 0.
                if (out instanceof AbstractHttpConnection.Output) {
                    ((AbstractHttpConnection.Output) out).sendContent(resource.getInputStream());
                } else {
                    resource.writeTo(out, 0, resource.length());
                }
            }
        }
    }
}
