package com.om.mxs.client.japi;

import java.util.ArrayList;
import java.util.List;

/**
 * A search condition: one attribute equality, or the AND of other terms.
 */
public class SearchTerm
{
    private final Attribute _attribute;
    private final SearchTerm[] _terms;

    private SearchTerm(Attribute attribute, SearchTerm[] terms)
    {
        _attribute = attribute;
        _terms = terms;
    }

    public static SearchTerm createSimpleTerm(Attribute attribute)
    {
        return new SearchTerm(attribute, null);
    }

    public static SearchTerm createANDTerm(SearchTerm[] terms)
    {
        return new SearchTerm(null, terms.clone());
    }

    /**
     * The equalities that must all hold, nested ANDs flattened.
     */
    Attribute[] equalities()
    {
        List<Attribute> out = new ArrayList<Attribute>();
        collect(out);
        return out.toArray(new Attribute[out.size()]);
    }

    private void collect(List<Attribute> out)
    {
        if(_attribute != null) {
            out.add(_attribute);
            return;
        }
        for(SearchTerm t: _terms) {
            t.collect(out);
        }
    }
}
