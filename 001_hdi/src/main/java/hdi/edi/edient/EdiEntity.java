package hdi.edi.edient;

import hdi.codeent.CodeEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

import java.util.List;

public interface EdiEntity {

    static final EdiObjectMapper<EdiEntity> mapper = new EdiObjectMapper<>();
    
    /**
     * Default fills fields by mapping the segment; implementations may override to skip mapping.
     */
    default void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        mapper.populate(this, seg);
    }
    
    /**
     * New segment is either a parent, a child, or some other relation. Process appropriately (e.g. move members into a list) 
     */
    default void populateFromSeg(EdiSeg seg, EdiParsingResults ediParsingResults) {}
    
    /**
     * Populates from a seg that may not be designed for this entity.
     * @return true if any fields populated
     */
    default boolean populateFromSegMaster(EdiSeg seg, EdiParsingResults ediParsingResults) {
        return false;
    }
    
    default void addCodeEntityForSeg(CodeEntity codeEntity) {} 
    default void addCodeEntityForTransaction(CodeEntity codeEntity) {} 
    default List<CodeEntity> codeEntities() {return List.of();} 
    default String summaryString() {
        return "";
    };

    default String summaryString(EdiSeg ediSeg) {
        return "";
    };

    /**
     * No-op defaults, so entities that do not store the loop return null from loop() even after
     * the factory sets it.
     */
    default void loop(String loop) {};
    default String loop() {return null;};
}
