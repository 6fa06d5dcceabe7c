package zalridex.base;

/**
 * Handed in by the app: the ids that each record carries.
 */
public interface IdRetriever {
    String getUid();

    String getCid();
}
