/*
 * A name wrapper whose toString is what the activity log prints. The registry hands out one shared
 * instance per connection id, creating it on the first request while holding a lock.
 */
package LordaLin;

import java.util.HashMap;

/**
 * The source named in an activity log entry: the default one, or one per connection id.
 */
public class LogSource {
	public static final LogSource DEFAULT = new LogSource("imap");

	public static final Registry REGISTRY = new Registry();

	private final String name;

	public LogSource(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	public static class Registry {
		private final HashMap<String, LogSource> sources = new HashMap<String, LogSource>();

		public synchronized LogSource forConnection(String connectionId) {
			return sources.computeIfAbsent(connectionId, LogSource::new);
		}
	}
}
