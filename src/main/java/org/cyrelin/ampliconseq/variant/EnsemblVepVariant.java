package org.cyrelin.ampliconseq.variant;

import htsjdk.variant.variantcontext.VariantContext;

public class EnsemblVepVariant extends Variant
{ 
	public EnsemblVepVariant(VariantContext vc) {
		super(vc);
		// Simple VCF indels carry a shared leading padding base; skipping it makes start point at
		// the first inserted or deleted base, e.g. pos 100 ref A alt ATG gives start 101. Other
		// indels keep their alleles whole, so their start stays.
		if (vc.isSimpleInsertion() || vc.isSimpleDeletion()) // Move start by 1 for simple indels
		{
			start += 1;
		}
		// Once the padding base is dropped, an insertion has no reference bases left, written as
		// "-".
		if (vc.isSimpleInsertion())
			referenceAllele = "-";
		if (vc.isSimpleDeletion())
			referenceAllele = referenceAllele.substring(1);
		for (int i=0; i<alternateAlleles.length; i++)
		{
			// A deletion's alternate alleles become "-", and an insertion's alleles lose the
			// padding base, so ATG becomes TG.
			if (vc.isSimpleDeletion())
				alternateAlleles[i] = "-";
			if (vc.isSimpleInsertion())
				alternateAlleles[i] = alternateAlleles[i].substring(1);
		}
	}
	/* Tab-separated chr, start, end, ref/alt alleles and strand */
    public String toVepInputString() {    
    	StringBuilder vepInputString = new StringBuilder();
    	vepInputString.append(this.chromosome);
    	vepInputString.append("\t");
    	vepInputString.append(this.start);
    	vepInputString.append("\t");
    	vepInputString.append(this.end);
    	vepInputString.append("\t");
    	vepInputString.append(this.referenceAllele);
		for (String alternateAllele : this.alternateAlleles)
		{
			vepInputString.append("/");
	    	vepInputString.append(alternateAllele);
		}
		vepInputString.append("\t"); 
		// Strand is always written as forward.
		vepInputString.append("+"); 
		return vepInputString.toString();
    }
    /* chr, start and ref/alt alleles joined by underscores, without end position and strand info */
    public String toVepOutputString() {    
    	StringBuilder vepOutputString = new StringBuilder();
    	vepOutputString.append(this.chromosome);
    	vepOutputString.append("_");
    	vepOutputString.append(this.start);
    	vepOutputString.append("_");
    	vepOutputString.append(this.referenceAllele);
		for (String alternateAllele : this.alternateAlleles)
		{
			vepOutputString.append("/");
	    	vepOutputString.append(alternateAllele);
		}
		return vepOutputString.toString();
    }
}
