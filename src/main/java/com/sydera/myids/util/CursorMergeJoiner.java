package com.sydera.myids.util;

import android.database.Cursor;

/**
 * Inner join of two cursors on long key columns. Both cursors must be sorted ascending by key,
 * because the side with the smaller key is always the one advanced.
 */
public class CursorMergeJoiner
{
	Cursor cursorA;
	Cursor cursorB;
	int columnA;
	int columnB;
	long keyA;
	long keyB;
	boolean hasCurrentA;
	boolean needsAdvance;
	
	public CursorMergeJoiner( Cursor cursorA, Cursor cursorB, int columnA, int columnB )
	{
		this.cursorA = cursorA;
		this.cursorB = cursorB;
		this.columnA = columnA;
		this.columnB = columnB;
		this.hasCurrentA = true;
		this.needsAdvance = false;

		boolean result = true;
		// The non-short-circuit &= moves both cursors. If either cursor is empty, hasMore() is
		// false from the start.
		result &= this.cursorA.moveToFirst();
		result &= this.cursorB.moveToFirst();
		this.hasCurrentA = result;
		
		this.loadCurrentKeys();
	}
	
	private long readLong( Cursor cursor, int columnIndex )
	{
		// -1 marks an empty or unreadable key, and the join skips such rows.
		long result = -1;
		try
		{
			result = cursor.getLong( columnIndex );
		}
		catch( Exception e )
		{
			// Unreadable value is treated as an empty key (-1)
		}
		return result;
	}
	
	private void advanceA()
	{
		this.hasCurrentA = this.cursorA.moveToNext();
		this.keyA = this.readLong( this.cursorA, this.columnA );		
	}

	private void advanceB()
	{
		this.hasCurrentA = this.hasCurrentA && this.cursorB.moveToNext();
		this.keyB = this.readLong( this.cursorB, this.columnB );		
	}
	
	private void loadCurrentKeys()
	{
		this.keyA = this.readLong( this.cursorA, this.columnA );
		this.keyB = this.readLong( this.cursorB, this.columnB );
	}
	
	public boolean hasMore()
	{
		return this.hasCurrentA;
	}
	
	/**
	 * When this returns true, both cursors sit on matching rows; read them before the next call.
	 * After each match both sides advance, so duplicate keys pair one-to-one: A = 1,1 and B =
	 * 1,1,1 give two matches.
	 */
	public boolean findNextMatch()
	{
		// If we have just found a match advance both to avoid duplicates.
		if( this.needsAdvance )
		{
			this.needsAdvance = false;
			this.advanceA();
			this.advanceB();
		}
		
		// Iterate over the two lists looking for identical keys (aka
		// inner join)
		while( this.hasCurrentA && ( this.keyA != this.keyB || this.keyA == -1 ) )
		{
			// Find the next row in A with a non-empty key
			while( this.hasCurrentA && this.keyA == -1 )
			{
				this.advanceA();
			}
			
			// Find the next row in B with a non-empty key
			while( this.hasCurrentA && this.keyB == -1 )
			{
				this.advanceB();
			}
			
			// If A or B (or both) reach the end of the file, we're done
			if( !this.hasCurrentA )
			{
				break;
			}
			
			// Advance whichever list is smaller. Smaller meaning the value is
			// smaller. 1 < 2.
			if( this.keyB > this.keyA )
			{
				this.advanceA();
			}
			else if( this.keyA > this.keyB )
			{
				this.advanceB();
			}
		}

		// Save the fact that we have just found a match and that
		// the next time we're called we need to advance beyond that
		// point. We do that so when we're called again we don't keep
		// returning the same match over and over again and get stuck in
		// an infinite loop.
		if( this.hasCurrentA )
		{
			// The next time we're called we need to advance.
			this.needsAdvance = true;
		}
		
		// If the iterator is still pointing to a valid
		// key (and therefore a row in B) then we have found a match
		return this.hasCurrentA;
	}

}
