/*
 * Splits one line with CsvParser and hands out its fields one at a time through the public token,
 * tokenType and number fields.
 */
import java.util.Vector;

public final class TokenReader {

	private CsvParser tokenizer;
	private Vector tokens;
	private int index;
	public String token;
	public int tokenType;
	public double number;

	public TokenReader(final String line) {
		this.tokenizer = new CsvParser();
		this.tokens = this.tokenizer.parseLine(line);
		this.index = 0;
	}


	// token types: 1 = end, 2 = number, 3 = word
	public final int nextToken() {
		final String token = (String)this.tokens.elementAt(index);
		// A null field gives type 1 and leaves token and number as they were.
		if (token == null) {
			this.tokenType = 1;
		}
		else {
			this.token = token;
			try {
				this.number = Double.parseDouble(this.token);
				this.tokenType = 2;
			}
			catch (NumberFormatException nfe) {
				this.number = Double.NaN;
				this.tokenType = 3;
			}
		}
		this.index++;
		return this.tokenType;
	}

}
