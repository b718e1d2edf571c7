/*
 * Enumerates three field editors, each paired with a lowercase name returned by getName.
 */
package com.ro.lib.data.crud;

public enum CrudFieldEditor
{
	TEXT_FIELD("input"),
	TEXT_AREA("textarea"),
	BOOLEAN("yes-no");

	private String name;

	private CrudFieldEditor(final String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}
}
