/*
 * Declares an empty public class with no fields or methods.
 */
package com.garredor.rainbow.api.retriever;

public class Response {
}
