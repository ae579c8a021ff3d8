/*
 * Chainable wrapper around StringBuilder; appendln adds the line.separator property, which is read
 * once when each instance is created.
 */
package nl.garlerio.Utils;

public class StringBuilderEx {

	private StringBuilder m_sb = new StringBuilder();
  private String m_line_separator = System.getProperty("line.separator");

	public StringBuilderEx append(String message) {
		m_sb.append(message);
		return this;
	}

	public StringBuilderEx appendln(String message) {
		m_sb.append(message).append(m_line_separator);
		return this;
	}

	public StringBuilderEx appendln() {
		m_sb.append(m_line_separator);
		return this;
	}

	public String toString() {
		return m_sb.toString();
	}

}
