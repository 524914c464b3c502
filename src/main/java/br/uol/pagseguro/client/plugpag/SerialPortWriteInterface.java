/*
 * Callback that is given a byte array and a size, and returns an int.
 */
package br.uol.pagseguro.client.plugpag;

public interface SerialPortWriteInterface {
    int execute(byte out_bytes[], int out_bytes_size);
}
