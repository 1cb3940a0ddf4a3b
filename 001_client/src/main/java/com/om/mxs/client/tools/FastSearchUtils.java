package com.om.mxs.client.tools;

import com.om.mxs.client.japi.Attribute;
import com.om.mxs.client.japi.SearchTerm;
import com.om.mxs.client.japi.Vault;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Finds all objects matching every given attribute, page by page, with their basic metadata
 * fetched by the same search calls unless only IDs are wanted.
 */
public class FastSearchUtils
{
    private static final String[] BASIC_METADATA = {
            ToolsConstants.MXS_LENGTH, ToolsConstants.MXS_CREATION_TIME, ToolsConstants.MXFS_FILENAME,
            ToolsConstants.MXFS_PARENTOID, ToolsConstants.MXFS_CATEGORY, ToolsConstants.MXFS_INTRASH,
            ToolsConstants.MXFS_MODIFICATION_TIME };

    private final Vault _vault;
    private final int _pageSize;
    private final boolean _oidOnly;

    public FastSearchUtils(Vault vault, int pageSize, boolean oidOnly)
    {
        _vault = vault;
        _pageSize = pageSize;
        _oidOnly = oidOnly;
    }

    public FastSearchResult[] findWithAttributes(Attribute[] attributes) throws IOException
    {
        SearchTerm[] terms = new SearchTerm[attributes.length];
        for(int i = 0; i < attributes.length; i++) {
            terms[i] = SearchTerm.createSimpleTerm(attributes[i]);
        }
        SearchTerm term = SearchTerm.createANDTerm(terms);
        String[] names = _oidOnly ? new String[0] : BASIC_METADATA;

        List<FastSearchResult> results = new ArrayList<FastSearchResult>();
        Map<String, Attribute[]> page;
        int pageNum = 1;
        // A page shorter than the page size is the last one.
        do {
            page = _vault.searchObjects(term, pageNum++, _pageSize, names);
            for(Map.Entry<String, Attribute[]> e: page.entrySet()) {
                results.add(new FastSearchResult(e.getKey(), _oidOnly ? null : e.getValue()));
            }
        }
        while(page.size() == _pageSize);

        return results.toArray(new FastSearchResult[results.size()]);
    }

    public static class FastSearchResult
    {
        private final String _oid;
        private final Attribute[] _metadata;

        FastSearchResult(String oid, Attribute[] metadata)
        {
            _oid = oid;
            _metadata = metadata;
        }

        /**
         * The object ID, followed by the basic metadata when it was fetched.
         */
        @Override
        public String toString()
        {
            return _metadata == null ? _oid : _oid + " " + Arrays.toString(_metadata);
        }
    }
}
