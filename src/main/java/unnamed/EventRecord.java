/*
 * Holds one immutable event: a transport name, an optional code, an encoded payload, two
 * timestamps and a string-to-string metadata map. Metadata reads turn a missing key into a
 * default, and toBuilder copies every field into a mutable CallMonitor. equals, hashCode and
 * toString cover the same six fields, so records with equal fields compare and hash alike.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class EventRecord {
	public final String transportName;
	public final Integer code;
	public final EventPayload encodedPayload;
	public final long eventMillis;
	public final long uptimeMillis;
	public final Map autoMetadata;
	public EventRecord(String transportName, Integer code, EventPayload encodedPayload, long eventMillis, long uptimeMillis, HashMap autoMetadata) {
		this.transportName = transportName;
		this.code = code;
		this.encodedPayload = encodedPayload;
		this.eventMillis = eventMillis;
		this.uptimeMillis = uptimeMillis;
		this.autoMetadata = autoMetadata;
	}
	/**
	 * A missing key and a stored null both read as the empty string rather than null.
	 */
	public final String getMetadataString(String key) {
		String value = (String)this.autoMetadata.get(key);
		return value == null ? "" : value;
	}
	/**
	 * A missing key gives 0; a present value is parsed by Integer.valueOf, so "12" gives 12 and
	 * non-numeric text throws NumberFormatException.
	 */
	public final int getMetadataInt(String key) {
		String value = (String)this.autoMetadata.get(key);
		return value == null ? 0 : Integer.valueOf(value);
	}
	/**
	 * transportName and encodedPayload must be non-null; each missing one is reported through
	 * DispatchHelper.throwNullPointer with its own message. The metadata is copied into a new
	 * HashMap, so changes made through the returned object leave this record's map untouched.
	 */
	public final CallMonitor toBuilder() {
		CallMonitor builder = new CallMonitor();
		String name = this.transportName;
		if (name != null) {
			builder.transportName = name;
			builder.code = this.code;
			EventPayload payload = this.encodedPayload;
			if (payload != null) {
				builder.payload = payload;
				builder.eventMillis = this.eventMillis;
				builder.uptimeMillis = this.uptimeMillis;
				builder.metadata = new HashMap(this.autoMetadata);
				return builder;
			} else {
				DispatchHelper.throwNullPointer("Null encodedPayload");
				return null;
			}
		} else {
			DispatchHelper.throwNullPointer("Null transportName");
			return null;
		}
	}
	public final boolean equals(Object other) {
		if (other == this) {
			return true;
		} else {
			if (other instanceof EventRecord) {
				EventRecord record = (EventRecord)other;
				if (this.transportName.equals(record.transportName)) {
					Integer otherCode = record.code;
					Integer ownCode = this.code;
					// code may be null, so it is compared null-safely; the other reference fields
					// are dereferenced directly.
					if ((ownCode == null ? otherCode == null : ownCode.equals(otherCode)) && this.encodedPayload.equals(record.encodedPayload) && this.eventMillis == record.eventMillis && this.uptimeMillis == record.uptimeMillis && this.autoMetadata.equals(record.autoMetadata)) {
						return true;
					}
				}
			}
			return false;
		}
	}
	public final int hashCode() {
		int nameHash = this.transportName.hashCode();
		Integer codeValue = this.code;
		int codeHash = codeValue == null ? 0 : codeValue.hashCode();
		// Each field hash is XORed into a running value that is then multiplied by 1000003; a null
		// code counts as 0.
		int partial = ((nameHash ^ 1000003) * 1000003 ^ codeHash) * 1000003;
		int payloadHash = this.encodedPayload.hashCode();
		long eventTime = this.eventMillis;
		long uptime = this.uptimeMillis;
		int metadataHash = this.autoMetadata.hashCode();
		// Each long timestamp is folded to an int by XORing its upper 32 bits into its lower 32,
		// so both halves affect the hash.
		return (((partial ^ payloadHash) * 1000003 ^ (int)(eventTime ^ eventTime >>> 32)) * 1000003 ^ (int)(uptime ^ uptime >>> 32)) * 1000003 ^ metadataHash;
	}
	public final String toString() {
		String name = this.transportName;
		Integer codeValue = this.code;
		EventPayload payload = this.encodedPayload;
		long eventTime = this.eventMillis;
		long uptime = this.uptimeMillis;
		Map metadata = this.autoMetadata;
		StringBuilder builder = new StringBuilder();
		// The printed label is EventInternal, not the class name.
		builder.append("EventInternal{transportName=");
		builder.append(name);
		builder.append(", ");
		builder.append("code=");
		builder.append(codeValue);
		builder.append(", ");
		builder.append("encodedPayload=");
		builder.append(payload);
		builder.append(", ");
		builder.append("eventMillis=");
		builder.append(eventTime);
		builder.append(", ");
		builder.append("uptimeMillis=");
		builder.append(uptime);
		builder.append(", ");
		builder.append("autoMetadata=");
		builder.append(metadata);
		builder.append("}");
		return builder.toString();
	}
}
