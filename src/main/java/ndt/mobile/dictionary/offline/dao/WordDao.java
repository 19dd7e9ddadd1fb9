/*
 * Operations on one word table: list entries, insert, delete by id or all, and test membership,
 * each declared able to throw DictionaryException.
 */
package ndt.mobile.dictionary.offline.dao;

import ndt.mobile.dictionary.offline.exception.DictionaryException;
import ndt.mobile.dictionary.offline.model.Word;

import java.util.List;

public interface WordDao {

	public List<Word> getEntries() throws DictionaryException;
	
	public void insert(Word word) throws DictionaryException;
	
	public boolean deleteById(int id) throws DictionaryException;

	public boolean deleteAll() throws DictionaryException;
	
	public boolean contains(Word word) throws DictionaryException;
}
