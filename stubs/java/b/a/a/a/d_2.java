// Stand-in for tus-java-client's TusClient under its obfuscated name (b.a.a.a.d_2): a subclass of the real
// io.tus.java.client.TusClient (0.5.0). a(URL) = setUploadCreationURL, a(TusURLStore) = enableResuming,
// c(g) = resumeOrCreateUpload, returning the uploader wrapped as h.
package b.a.a.a;

import io.tus.java.client.ProtocolException;
import io.tus.java.client.TusClient;
import io.tus.java.client.TusURLStore;
import java.io.IOException;
import java.net.URL;

public class d_2 extends TusClient {
    public void a(URL creationUrl) { setUploadCreationURL(creationUrl); }
    public void a(TusURLStore store) { enableResuming(store); }
    public h c(g upload) throws ProtocolException, IOException { return new h(resumeOrCreateUpload(upload)); }
}
