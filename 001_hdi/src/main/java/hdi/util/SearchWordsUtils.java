/*
 * Turns free text into sets of lowercase search tokens, drops words found in a fixed exclusion
 * set, and adds attribute-scoped tokens of the form "name:value" through SearchWordsPrefix. The
 * exclusion set is built once at class load with the same tokenizer that later splits the input.
 * Excluded entries are therefore lowercased and stripped exactly like the tokens they are compared
 * with.
 */
package hdi.util;

import hdi.model.orgperson.OrgOrPerson;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringTokenizer;
import org.apache.commons.text.matcher.StringMatcherFactory;

public class SearchWordsUtils {
  private static final Set<String> excludeFromSearchWords;

  static {
    String preposStr =
        """
        About, above, against, across, along, around, among, before, at, behind, beneath, below, beside, beyond, between , by, during, down, except, from, for, inside, in, into, near, like, of, on, off near, to, since, toward, under, though, up, until, upon, within with
        and is a the code?
        """;
    // The stop-word text goes through the same tokenizer as the input, so an entry matches only if
    // it comes out identical to a token from real text.
    excludeFromSearchWords = tokenizeForSearch(preposStr);
  }

  public static void prepPersonSearchWords(Set<String> tokens, OrgOrPerson person) {
    if (person != null) {
      // prepForPersistence runs before searchWords is read. A null person leaves tokens unchanged.
      person.prepForPersistence();
      tokens.addAll(person.searchWords());
    }
  }

  public static Set<String> tokenizeTextFields(String... strings) {
    return tokenizeTextFields(Arrays.asList(strings));
  }

  public static Set<String> tokenizeTextFields(Collection<String> textFields) {
    // Null fields are removed first, and the rest are joined with single spaces and tokenized in
    // one pass. For example, ("Hello World", null) gives {"hello", "world"}, less any excluded
    // words.
    textFields =
        textFields.stream()
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

    String combinedStr = StringUtils.joinWith(" ", textFields.toArray());
    Set<String> tokens = tokenizeForSearch(combinedStr);

    Set<String> searcheableTokens = new LinkedHashSet<>();
    for(String word: tokens) {
      if (!excludeFromSearchWords.contains(word)) {
        searcheableTokens.add(word);
      }
    }
    return searcheableTokens;
  }


  /**
   * Splits on whitespace and the characters ")}],!<>./&", lowercases, and removes duplicates. It
   * then trims whitespace and "{}()[]." from both ends of each token. Opening brackets are not
   * delimiters, so "Foo (Bar)." splits into "Foo" and "(Bar", which become "foo" and "bar". A
   * token made only of such characters, such as "(", becomes an empty string and is kept.
   */
  public static Set<String> tokenizeForSearch(String stringToTokenize) {
    StringTokenizer tokenizer = new StringTokenizer(stringToTokenize);
    tokenizer.setDelimiterMatcher(
        StringMatcherFactory.INSTANCE.charSetMatcher(" \t\n\r\f)}],!<>./&".toCharArray()));

    Set<String> searchWords =
        tokenizer.getTokenList().stream().map(String::toLowerCase).collect(Collectors.toSet());
    Set<String> tokens = new LinkedHashSet<>();

    for (String w : searchWords) {
      w = StringUtils.strip(w);
      w = StringUtils.strip(w, "{}()[].");
      tokens.add(w);
    }
    return tokens;
  }


  public static void addWordWithPrefix(
      Collection<String> words, SearchWordsPrefix prefix, String word) {
    // Null, empty or whitespace-only words add nothing.
    if (StringUtils.isBlank(word)) return;

    words.add(prefix.prefixWord(word));
  }

  public static void addWordWithPrefix(
      Collection<String> words, SearchWordsPrefix prefix, LocalDate date) {
    if (date != null) {
      // BASIC_ISO_DATE gives eight digits, yyyyMMdd, so the token is the prefix name, a colon and
      // that digit string.
      addWordWithPrefix(words, prefix, date.format(DateTimeFormatter.BASIC_ISO_DATE));
    }
  }

  /**
   * Adds each word with the given prefix, then adds the bare prefix with an empty word
   * when at least one word was given.
   */
  public static void addWordsWithPrefix(
      Collection<String> words, SearchWordsPrefix prefix, Collection<String> wordsToAdd) {
    for (String w : wordsToAdd) {
      addWordWithPrefix(words, prefix, w);
    }
    if (!wordsToAdd.isEmpty()) {
      // prefixWord("") gives just the lowercase name and separator, such as "zip:".
      words.add(prefix.prefixWord(""));
    }
  }

}
