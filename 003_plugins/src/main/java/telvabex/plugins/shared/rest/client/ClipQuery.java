package telvabex.plugins.shared.rest.client;

import telvabex.plugins.shared.rest.serialization.JSONArray;

/**
 * A clip search: the AND of its terms. A term names a clip field, dotted for nested members
 * (e.g. "media.filePath"), an operator ("eq") and a value. A metaclip matches when it or one of
 * its members does.
 */
public class ClipQuery
{
	private JSONArray terms = new JSONArray();

	public ClipQuery addAndTerm(String field, String operator, String value)
	{
		JSONArray term = new JSONArray();
		term.add(field);
		term.add(operator);
		term.add(value);
		terms.add(term);
		return this;
	}

	JSONArray getTerms()
	{
		return terms;
	}
}
