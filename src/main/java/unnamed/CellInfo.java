/*
 * Holds one cell's country and operator codes, area code and cell id; toString joins them with a
 * <br/> break.
 */
package unnamed;

public final class CellInfo {
	String countryName;
	String operatorName;
	String networkName;
	String cellLabel;
	public int countryCode;
	public int operatorCode;
	public int lac;
	public int cellId;
	public byte[] data;

	public final String toString() {
		return new StringBuffer()
				.append("Operator: ").append(operatorCode).append(" ").append(countryCode)
				.append("<br/>LAC: ").append(lac).append(" Cell-ID: ").append(cellId)
				.toString();
	}
}
