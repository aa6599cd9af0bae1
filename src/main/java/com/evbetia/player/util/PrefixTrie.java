/*
 * Maps string keys to values and finds the value whose key is the longest prefix of a given
 * string. It is backed by a Patricia trie filled once from the constructor's map.
 */
package com.evbetia.player.util;

import java.util.Map;

import org.trie4j.patricia.MapPatriciaTrie;

public class PrefixTrie<T> {
	public MapPatriciaTrie<T> prefixTree = new MapPatriciaTrie<>();

	public PrefixTrie(Map<String, T> aliases) {
		for (Map.Entry<String, T> entry : aliases.entrySet()) {
			prefixTree.insert(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * E.g. with keys "/a" and "/a/b", "/a/b/c" returns the value of "/a/b". A string that no key
	 * prefixes returns null.
	 */
	public T maxPrefix(String uri) {
		// trie4j 0.9.8 lists the keys that are prefixes of uri; the longest one wins
		Map.Entry<String, T> longest = null;
		for (Map.Entry<String, T> entry : prefixTree.commonPrefixSearchEntries(uri)) {
			if (longest == null || entry.getKey().length() > longest.getKey().length()) {
				longest = entry;
			}
		}
		return longest != null ? longest.getValue() : null;
	}

}
