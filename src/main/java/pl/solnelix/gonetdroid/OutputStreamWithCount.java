package pl.solnelix.gonetdroid;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Strumień wyjściowy ze zliczeniem wysłanych bajtów danych.
 * <p/>
 * <b>Uwaga:</b> Po pobraniu liczby "wysłanych" danych licznik nie jest zerowany.
 */
public class OutputStreamWithCount extends BufferedOutputStream {
    /**
     * Liczba "wysłanych" bajtów.
     */
    private volatile int count = 0;

    /**
     * Konstruktor.
     *
     * @param out Strumień wyjściowy do którego dane są rzekomo "wysyłane".
     */
    public OutputStreamWithCount(OutputStream out) {
        super(out);
    }

    /**
     * Konstruktor.
     *
     * @param out  Strumień wyjściowy do którego dane są rzekomo "wysyłane".
     * @param size Rozmiar bufora wysyłania danych w bajtach.
     */
    public OutputStreamWithCount(OutputStream out, int size) {
        super(out, size);
    }

    /**
     * Zwraca liczbę "wysłanych" bajtów.
     *
     * @return Liczba bajtów zakolejkowanych do wysłania.
     */
    public int getCount() {
        // The counter is never reset and is an int, so it wraps past Integer.MAX_VALUE bytes.
        return count;
    }

    /**
     * A null buffer throws on buffer.length before anything is written or counted. The whole array
     * length is added after the parent accepts the bytes.
     */
    public void write(byte[] buffer) throws IOException {
        // Bezpośrednio do nadklasy, aby nie liczyć bajtów podwójnie przez nadpisaną write(byte[], int, int).
        super.write(buffer, 0, buffer.length);
        count += buffer.length;
    }

    /**
     * The count grows only after the parent write returns, so a write that throws leaves it
     * unchanged. It counts bytes handed to the buffer, not bytes already flushed to the wrapped
     * stream.
     */
    public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
        super.write(buffer, offset, length);
        count += length;
    }

    public synchronized void write(int oneByte) throws IOException {
        super.write(oneByte);
        count++;
    }

}
