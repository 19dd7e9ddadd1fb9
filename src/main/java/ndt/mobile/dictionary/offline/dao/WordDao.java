package ndt.mobile.dictionary.offline.dao;

import ndt.mobile.dictionary.offline.model.Word;

import java.util.List;

/**
 * Storage of dictionary entries in one table; each DAO instance is bound to a single table name.
 */
public interface WordDao {

	public List<Word> getEntries();
	
	public void insert(Word word);
	
	public boolean deleteById(int id);

	public boolean deleteAll();
	
	public boolean contains(Word word);
}
