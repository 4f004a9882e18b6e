/*
 * Supplies JavaScript source text for a module name requested by scripts.
 */
package com.quarilix.jquick;

public interface ModuleResolver {
  String resolve(String name);
}
