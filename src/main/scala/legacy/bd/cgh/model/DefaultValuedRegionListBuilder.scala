package legacy.bd.cgh.model

/**
 * An Integer-valued [[ValuedRegionListBuilder]] on `organism`; `extract()` sorts by (chromosome,
 * start). It is not generic, so `new DefaultValuedRegionListBuilder(org)` needs no type argument.
 */
class DefaultValuedRegionListBuilder(organism: OrganismInfo)
  extends ValuedRegionLists.SortingBuilder[Integer](organism)
