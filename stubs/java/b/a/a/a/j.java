// Stand-in for tus-java-client's TusURLStore under its presumed obfuscated name (b.a.a.a.j, after d = TusClient,
// g = TusUpload, h = TusUploader in the library's class order): the real io.tus.java.client.TusURLStore
// (set / get / remove), which the app's TusPreferencesURLStore implements and d_2.a(...) accepts.
package b.a.a.a;

public interface j extends io.tus.java.client.TusURLStore {
}
