// Stands in for org.json inside the cloud stand-in: a tiny JSON reader/writer over Map, List, String, Long, Double, Boolean and null.
package cloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private final String s;
	private int p;

	private Json(String s) {
		this.s = s;
	}

	/** Parses one JSON value; objects become LinkedHashMaps, arrays ArrayLists, integers Longs. */
	static Object parse(String text) {
		// Malformed or truncated text throws IllegalArgumentException or
		// StringIndexOutOfBoundsException here, where org.json throws JSONException.
		Json j = new Json(text);
		Object v = j.value();
		j.ws();
		if (j.p != text.length())
			throw new IllegalArgumentException("text after the JSON value at " + j.p);
		return v;
	}

	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	private void ws() {
		while (p < s.length() && Character.isWhitespace(s.charAt(p)))
			p++;
	}

	private Object value() {
		ws();
		char c = s.charAt(p);
		if (c == '{' || c == '[') {
			boolean obj = c == '{';
			Map<String, Object> m = new LinkedHashMap<>();
			List<Object> l = new ArrayList<>();
			p++;
			ws();
			if (s.charAt(p) == (obj ? '}' : ']')) {
				p++;
			} else {
				do {
					if (obj) {
						ws();
						String k = str();
						ws();
						if (s.charAt(p++) != ':')
							throw new IllegalArgumentException("':' expected at " + p);
						m.put(k, value());
					} else
						l.add(value());
					ws();
				} while (s.charAt(p++) == ',');
				if (s.charAt(p - 1) != (obj ? '}' : ']'))
					throw new IllegalArgumentException("bad JSON at " + p);
			}
			return obj ? m : l;
		}
		if (c == '"')
			return str();
		for (Object w : new Object[] { true, false, null })
			if (s.startsWith(String.valueOf(w), p)) {
				p += String.valueOf(w).length();
				return w;
			}
		int b = p;
		while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0)
			p++;
		String n = s.substring(b, p);
		// Integers of up to 18 digits become Long and longer ones Double, whereas org.json returns
		// Integer when the value fits in an int and Long or BigInteger beyond that.
		return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
	}

	private String str() {
		if (s.charAt(p++) != '"')
			throw new IllegalArgumentException("string expected at " + p);
		StringBuilder b = new StringBuilder();
		for (char c; (c = s.charAt(p++)) != '"';) {
			if (c == '\\') {
				c = s.charAt(p++);
				switch (c) {
				case 'n': c = '\n'; break;
				case 't': c = '\t'; break;
				case 'r': c = '\r'; break;
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				case 'u': c = (char) Integer.parseInt(s.substring(p, p + 4), 16); p += 4; break;
				default: break; // \" \\ \/
				}
			}
			b.append(c);
		}
		return b.toString();
	}

	private static void write(StringBuilder b, Object v) {
		if (v instanceof Map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				b.append(sep);
				write(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
				sep = ",";
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			String sep = "";
			for (Object o : (List<?>) v) {
				b.append(sep);
				write(b, o);
				sep = ",";
			}
			b.append(']');
		} else if (v instanceof String) {
			b.append('"');
			for (char c : ((String) v).toCharArray()) {
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c < 0x20)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
			b.append('"');
		} else if (v instanceof Double && (Double) v == Math.rint((Double) v) && !((Double) v).isInfinite()) {
			b.append(((Double) v).longValue()); // integers never carry a decimal point
		} else {
			b.append(v); // Long, Integer, Boolean, null
		}
	}
}
