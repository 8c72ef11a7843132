/*
 * Pass-through scrumbler: encrypt returns its input unchanged, so the text stays plain.
 */
package pl.pw.edek.security;

public class DummyScrumbler implements DataScrumbler {
	
	@Override
	public String encrypt(String text) {
		return text;
	}

}
