/*
 * Holds one base URL, set at construction and only read afterwards.
 */
package LordaLin;

/**
 * The service a query is sent to: the base URL that resource paths are joined to.
 */
public class SearchConfig {
	private final String baseUrl;

	public SearchConfig(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getBaseUrl() {
		return baseUrl;
	}
}
