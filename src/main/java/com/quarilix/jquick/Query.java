/*
 * Declares no methods, so it places no requirement on implementing classes.
 */
package com.quarilix.jquick;

public interface Query {

}
