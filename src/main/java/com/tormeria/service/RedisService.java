/*
 * Declares three void operations, each taking one VO. Results surface only through their effects,
 * not through return values.
 */
package com.tormeria.service;

import com.tormeria.vo.DelMainListByStatusVO;
import com.tormeria.vo.PatientInformationEntryToIntegrate;
import com.tormeria.vo.UpdateIntegrateMainStatusVO;

public interface RedisService {

    void updateMainStatus(UpdateIntegrateMainStatusVO updateIntegrateMainStatusVO);

    void delDrugMainListCache(DelMainListByStatusVO delMainListByStatusVO);

    void informationEntry(PatientInformationEntryToIntegrate informationEntry);
}
