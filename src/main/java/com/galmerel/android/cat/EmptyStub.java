/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.galmerel.android.cat;

public class EmptyStub
{
}
