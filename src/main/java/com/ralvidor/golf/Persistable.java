/*
 * Lets SaveStore store an object after its id; read must follow write's field order.
 */
package com.ralvidor.golf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

interface Persistable
{
	public void write(DataOutputStream out) throws IOException;
	public void read(DataInputStream in) throws IOException;
}
