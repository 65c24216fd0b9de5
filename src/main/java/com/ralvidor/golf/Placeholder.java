/*
 * Empty class with no fields or methods.
 */
package com.ralvidor.golf;

class Placeholder
{
}
