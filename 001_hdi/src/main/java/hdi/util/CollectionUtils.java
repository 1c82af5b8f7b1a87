package hdi.util;

import hdi.codeent.CodeEntity;
import hdi.model.ServiceLine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class CollectionUtils {

  public static void addLineCodeEnt(ServiceLine line, List<CodeEntity> codeEntities, CodeEntity codeEntity) {
    if (codeEntity == null) {
      return;
    }
    // Sets the entity's line before adding it; its modifiers are added after it without getting
    // the line set here.
    codeEntity.line(line);
    codeEntities.add(codeEntity);
    if (codeEntity.modifiers() != null) {
      codeEntities.addAll(codeEntity.modifiers());
    }
  }

  public static <T> void addIfNotNull(Collection<T> accumulator, T entity) {
    if (entity != null) {
      accumulator.add(entity);
    }
  }

  public static <T> void addIfNotNull(Collection<T> accumulator, Collection<T> list) {
    if (list != null) {
      accumulator.addAll(list);
    }
  }

  /**
   * Elements of set1 not found in set2, compared ignoring case.
   */
  public static Set<String> caseInsensitiveDiff(Set<String> set1, Set<String> set2) {
    var insens = set2.stream()
        .map(String::toLowerCase)
        .collect(Collectors.toSet());
    // The result is sorted case-insensitively, so entries of set1 differing only by case collapse
    // into the first one added.
    var diff = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    for (var i : set1) {
      if (!insens.contains(i.toLowerCase())) {
        diff.add(i);
      }
    }
    return diff;
  }

  public static String firstNToString(Collection<?> lst, int n, String delim) {
    var buf = new StringBuilder();
    int i = 0;
    for (Object item : lst) {
      // The post-increment counts the item before the check, so exactly n items are appended; n <=
      // 0 appends none.
      if (i++ >= n) {
        break;
      }
      if (i > 1) {
        buf.append(delim);
      }
      buf.append(item.toString());
    }
    // Uses the collection size, not the count of items written; for n=2 over [a,b,c] with ", " the
    // result is "a, b,  ... ".
    if (n < lst.size()) {
      if (!buf.isEmpty()) {
        buf.append(delim);
      }
      buf.append(" ... ");
    }
    return buf.toString();
  }

  /**
   * Initialize list if null, return list with obj added.
   */
  public static <T> List<T> addWithInit(List<T> list, T obj) {
    if (list == null) {
      list = new ArrayList<>();
    }
    list.add(obj);
    return list;
  }

  /**
   * Initialize destList if null, return it with all elements of sourceList added.
   * If sourceList is null, does nothing and returns destList unchanged.
   * @param sourceList copied, not modified
   */
  public static <T> List<T> addAllWithInit(List<T> destList, List<T> sourceList) {
    // A null destList stays null when sourceList is null, so callers must handle a null return.
    if (sourceList != null) {
      if (destList == null) {
        destList = new ArrayList<>();
      }
      destList.addAll(sourceList);
    }
    return destList;
  }
}
