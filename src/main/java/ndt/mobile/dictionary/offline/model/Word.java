package ndt.mobile.dictionary.offline.model;

/**
 * One dictionary entry: its id in the dictionary file, the word and its HTML meaning.
 */
public class Word {

	private int id;
	private String word;
	private String content;

	/**
	 * Nothing is checked here, so word and content stay null if given null.
	 */
	public Word(int id, String word, String content) {
		this.id = id;
		this.word = word;
		this.content = content;
	}

	public int getId() {
		return id;
	}

	public String getWord() {
		return word;
	}

	public String getContent() {
		return content;
	}
}
