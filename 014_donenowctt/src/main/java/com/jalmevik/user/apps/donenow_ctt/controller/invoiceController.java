/*
 * Passes invoice requests straight to InvoiceService. Preview and deal both build an
 * InvoiceDealDto from the comma-joined ids and call processInvoice; they differ only in the final
 * flag (false for preview, true for deal) and in deal also setting the date range. invoiceUpdate
 * forwards ids and status unchanged.
 */
package com.jalmevik.user.apps.donenow_ctt.controller;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.jalmevik.user.apps.donenow_ctt.service.InvoiceDealDto;
import com.jalmevik.user.apps.donenow_ctt.service.InvoiceService;

@Controller
public class invoiceController {

    @Mapping("com.jalmevik.user.apps.donenow_ctt.preview_invoice")
    public ResponseObject previewInvoice(UserContext uc, String accDeduIds){
        InvoiceDealDto invoiceDealDto = new InvoiceDealDto();
        invoiceDealDto.setIds(accDeduIds);
        // processInvoice's outcome is not inspected, so an OK response comes back whatever the
        // service did.
        InvoiceService.getInstance().processInvoice(uc, accDeduIds, invoiceDealDto, false);

        return ResponseObject.newOkResponse();
    }
    @Mapping("com.jalmevik.user.apps.donenow_ctt.deal_invoice")
    public ResponseObject dealInvoice(UserContext uc, String accDeduIds, String startDate, String endDate){
        InvoiceDealDto invoiceDealDto = new InvoiceDealDto();
        invoiceDealDto.setIds(accDeduIds);
        invoiceDealDto.setDateRangeFromStr(startDate);
        invoiceDealDto.setDateRangeToStr(endDate);
        InvoiceService.getInstance().processInvoice(uc, accDeduIds, invoiceDealDto, true);

        return ResponseObject.newOkResponse();
    }
    @Mapping("com.jalmevik.user.apps.donenow_ctt.invoiceUpdate")
    public ResponseObject invoiceUpdate(UserContext uc, String invoiceIds, String dealStatus){
        InvoiceService.getInstance().invoiceUpdate(uc, invoiceIds, dealStatus);
        return ResponseObject.newOkResponse();
    }



}
