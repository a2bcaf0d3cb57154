// Stand-in for tus-java-client's TusUpload under its obfuscated name (b.a.a.a.g): a subclass of the real
// io.tus.java.client.TusUpload; a() = getSize. The app's EcgFileSource extends it.
package b.a.a.a;

import io.tus.java.client.TusUpload;

public class g extends TusUpload {
    public long a() { return getSize(); }
}
