/*
 * Computes Levenshtein edit distance with two rolling rows, uses it to map a free-form string onto
 * its nearest candidate, and looks up messages by exact code in paired resource arrays. distance
 * builds a throwaway instance for each pair, so closestMatch fills one full table per candidate.
 */
package com.galmerel.android.cat;

import android.content.Context;

import com.shangyoo.dynamicsecret.android.cat.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

/**
 * Utility class for finding nearest matching strings
 */
public class EditDistance
{
	private final String source;
	private final String target;
	private int[] previousRow;
	private int[] currentRow;
	
	public static HashMap cache = new HashMap();
	
	/**
	 * Entry i starts as the cost of turning the first i source characters into an empty target,
	 * which is i deletions.
	 */
	private EditDistance(String sourceText, String targetText)
	{
		source = sourceText;
		target = targetText;
		previousRow = new int[source.length() + 1];
		currentRow = new int[source.length() + 1];
		
		for(int i = 0; i <= source.length(); i++)
		{
			// buffer the original diagonal
			previousRow[i] = i;
		}
	}
	
	private int minOfThree(int x, int y, int z)
	{
		return Math.min(x, Math.min(y,z));
	}
	
	public static int distance(String sourceText, String targetText)
	{
		EditDistance editDistance = new EditDistance(sourceText, targetText);
		return editDistance.computeDistance();
	}
	
	
	/**
	 * Finds the message matching the given code
	 * @param context context used to read the resources
	 * @param code code received from server
	 * @return the phrase matching the code, or null if the code and message arrays differ in length
	 */
	public static String lookupMessage(Context context, String code)
	{
		String message;
		String[] codes = context.getResources().getStringArray(R.array.ks_code);
		String[] messages = context.getResources().getStringArray(R.array.ks_msg);
		if(codes.length != messages.length) 
		{
			// Mismatched arrays - return null
			return null;
		}
		
		int index = Arrays.asList(codes).indexOf(code);
		if(index < 0)
		{	
			// An unknown code gets the last message with the code appended, so the last array
			// entry serves as a catch-all prefix.
			message = messages[messages.length-1] + code;
		} 
		else
		{
			message = messages[index];
		}
		
		return message;
	}
	
	
	/**
	 * Finds the input string's nearest match among the list of candidates.
	 */
	public static String closestMatch(String input, Collection candidates)
	{
		int minDistance = Integer.MAX_VALUE;
		String minItem = null;
		for(Object o : candidates)
		{
			String item = (String)o;
			int distance = distance(input, item);
			// The strict comparison keeps the first candidate on ties, and an empty collection
			// returns null.
			if(minDistance > distance)
			{
				minDistance = distance;
				minItem = item;
			}
		}
		
		return minItem;
	}
	
	/**
	 * Finds the input strings nearest match among the list of candidates.
	 */
	public static String closestMatch(String input, String[] candidates)
	{
		return closestMatch(input, Arrays.asList((Object[])candidates));
	}
	
	
	/**
	* Swaps the previous and current rows.
	*/
	private void swapRows()
	{
		int[] tempRow = previousRow;
		previousRow = currentRow;
		currentRow = tempRow;
	}
	
	
	/**
	 * After each swap, previousRow is the row being filled and currentRow is the row just
	 * finished, so the result is read from previousRow. For source "cat" and target "cut" the last
	 * cell is 1, one substitution. An empty target skips the loop and returns the source length.
	 */
	private int computeDistance()
	{
		for(int i = 0; i < target.length(); i++)
		{
			this.swapRows();
			
			// Intialize new current row's first cell to the iteration number & continue on
			previousRow[0] = i+1;
			
			for(int j = 0; j < source.length(); j++)
			{
				// 0 if chars are equivalent, 1 otherwise
				int diffCost = (source.charAt(j) == target.charAt(i)) ? 0 : 1;
				
				// fill cell with min of [substitution, insertion, deletion]
				previousRow[j+1] = minOfThree(diffCost + currentRow[j],
											  previousRow[j] + 1,
											  currentRow[j+1] + 1);
			}
		}
		
		return previousRow[source.length()];
	}
}
