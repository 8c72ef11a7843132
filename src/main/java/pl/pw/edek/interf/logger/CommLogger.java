package pl.pw.edek.interf.logger;

/**
 * Interfejs logera, który rejestruje ramki komunikacji.
 *
 */
public interface CommLogger {
	/**
	 * Zapis do loga.
	 * @param request żądanie
	 * @param response odpowiedź
	 */
	public void log(byte[] request, byte[] response);
	/**
	 * Zapis do loga.
	 * @param text tekst
	 */
	public void log(String text);
}
