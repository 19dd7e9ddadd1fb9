/*
 * Checked exception that the word store calls declare; it adds no fields.
 */
package ndt.mobile.dictionary.offline.exception;

public class DictionaryException extends Exception {
}
