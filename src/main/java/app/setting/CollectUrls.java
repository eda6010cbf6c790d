package app.setting;

/**
 * Allow-list of collector hosts or domains, as DomainHash values. A URL whose host, or whose
 * last two labels, hash to an entry is accepted. Read on every setCollectURL call.
 */
public class CollectUrls {
    /** sha256("analytics.test"): the project's collector domain (reserved test TLD). */
    public static String[] hostHashes = {
            "f6a38c69fc5b8e1ea4f897e885911831adba61620139cab636cf724e2167cd4a"
    };
}
