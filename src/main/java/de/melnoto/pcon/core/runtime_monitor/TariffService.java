/*
 * Keeps the ordered list of tariff infos on a PDM in step with the tariff list in a message.
 * processTariffReport acts only when the message carries tsi. storeTariffInfo compares names
 * position by position; on any difference in names or length, it rebuilds the list from TariffInfo
 * rows found by name and creates and saves the missing ones. findTariffInfo then reads that list
 * by one-based tariff id, so the message order defines the ids.
 */
package de.melnoto.pcon.core.runtime_monitor;

import de.melnoto.pcon.config.mvc.PdmObjectMapperWrapper;
import de.melnoto.pcon.core.pdm.msg.json.SmTariffInfo;
import de.melnoto.pcon.core.services.pdm_in.PdmMessageDto;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.TariffInfo;
import de.melnoto.pcon.repositories.TariffInfoRepository;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TariffService {
    private static final Logger log = LoggerFactory.getLogger(TariffService.class);

    @Autowired
    private TariffInfoRepository tariffInfoDao;
    
    @Autowired
    PdmObjectMapperWrapper pdmObjectMapperW;
    
    @Transactional
    public void processTariffReport(PdmMessageDto m){
        if (m.getTsi() != null){
            log.debug("~ Tariff info");
            storeTariffInfo(m.getPdm(), m.getTsi());
        }
        
    }
    
    /**
     * Store the tariff information in database.
     */
    private void storeTariffInfo(Pdm pdm, List<SmTariffInfo> tsi){
        // A missing list is created and attached to the PDM, so the later clear and add calls
        // change the list the PDM holds.
        List<TariffInfo> dbTi = pdm.getTariffInfos();
        if (dbTi == null) {
            dbTi = new LinkedList<>();
            pdm.setTariffInfos(dbTi);
        }

        boolean tariffInfoUpdateRequired = false;
        // The same size and the same names in the same order mean no change, while a reorder such
        // as A,B to B,A triggers a rebuild. The visible and epos flags are not compared.
        if (tsi.size() == dbTi.size()) {
            for (int i=0;i<dbTi.size();i++){
                if (!dbTi.get(i).getName().equals(tsi.get(i).getName())){
                    tariffInfoUpdateRequired = true;
                    break;
                }
            }
        } else {
            tariffInfoUpdateRequired = true;
        }
        
        if (tariffInfoUpdateRequired){
            dbTi.clear();
            Set<String> usedTariffNames = tsi.stream().map(SmTariffInfo::getName).collect(Collectors.toSet());
            // One query covers all names, and matching rows are added to the PDM list rather than
            // created again.
            List<TariffInfo> availableTariffInfosInDb = tariffInfoDao.findByNameIn(usedTariffNames);
            
            for (SmTariffInfo tiMsg : tsi){
                Optional<TariffInfo> tiDbOpt = availableTariffInfosInDb.stream().filter( t -> t.getName().equals(tiMsg.getName())).findFirst();
                if (tiDbOpt.isPresent()){
                    dbTi.add(tiDbOpt.get());
                } else {
                    TariffInfo tiNew = new TariffInfo();
                    tiNew.setName(tiMsg.getName());
                    tiNew.setVisible(tiMsg.isVisible());
                    tiNew.setEpos(tiMsg.isEpos());
                    tariffInfoDao.save(tiNew);
                    dbTi.add(tiNew);
                    log.info("Created new tariff info '{}'.", tiNew.getName());
                    // Adding the new row to the lookup list makes a name repeated in the message
                    // reuse it instead of creating a second row.
                    availableTariffInfosInDb.add(tiNew);
                }
            }
        }
    }
    
    public static TariffInfo findTariffInfo(Pdm pdm, Integer tid) {
		if (tid == null) return null;
		if (CollectionUtils.isEmpty(pdm.getTariffInfos())) return null;
		// Ids are one-based: tid 1 reads index 0, and tid 0 or below gives a negative index and
		// returns null.
		final int tariffIndex = tid - 1;
		List<TariffInfo> tariffs = pdm.getTariffInfos();
		if (tariffIndex >= 0 && pdm.getTariffInfos().size() > tariffIndex) {
		    return tariffs.get(tariffIndex);
		} else {
		    log.info("Tariff with index {} doesn't exist.", tariffIndex);
		    return null;
		}
	}
}
